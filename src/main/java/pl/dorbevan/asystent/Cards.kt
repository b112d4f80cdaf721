/*
 * Shows the candidate-cards screen, which has three tabs: cards still to handle, cards already
 * handled, and a message log. The saved filter and a refresh counter act as keys for three
 * background loads: cards, log rows and the to-do count. The refresh counter goes up on every
 * resume, on the manual refresh button and after each card action. Each card shows its identity,
 * one status tag, any scheduled call time and the answers. It also offers dial, SMS, mark-done and
 * delete buttons. Mark-done and delete go back to the screen, which runs applyCardAction off the
 * main thread.
 */
package pl.dorbevan.asystent

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// A short, readable timestamp: "20.07 14:32".
private fun fmtStamp(ms: Long): String =
    Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("d.MM HH:mm"))

/**
 * Converts epoch milliseconds into a local date-time in the device's default zone, wraps it in
 * ParsedTime and returns its label().
 */
private fun fmtSchedule(ms: Long): String =
    ParsedTime(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDateTime()).label()

/**
 * Builds the screen. Each load runs on Dispatchers.IO inside produceState, so its result replaces
 * the initial empty value once it arrives.
 */
@Composable
fun CardsScreen() {
    val context = LocalContext.current
    val filterState = rememberSaveable { mutableStateOf("TODO") }
    var filter by filterState
    // Re-query whenever the screen comes back to front, not just on manual refresh.
    val refresh = remember { mutableIntStateOf(0) }
    var refreshCount by refresh
    val scope = rememberCoroutineScope()
    // With the key Unit, the effect body runs on every resume, so coming back from the dialer or
    // SMS app reloads the data. The empty onPauseOrDispose block is required by the API.
    LifecycleResumeEffect(Unit) { refreshCount++; onPauseOrDispose { } }

    // Restarts whenever filter or refreshCount changes. Until the new load finishes, the previous
    // value (or the initial empty list) is shown, so the empty box can flash briefly.
    val cards by produceState(listOf<Card>(), filter, refreshCount) {
        value = withContext(Dispatchers.IO) { loadCards(context, filterState) }
    }
    // Loaded on every filter change, even when the log tab is not selected.
    val logs by produceState(listOf<LogRow>(), filter, refreshCount) {
        value = withContext(Dispatchers.IO) { loadLog(context, filterState) }
    }
    // Keyed only on refreshCount, so switching chips does not recount. The number in the "Do
    // zrobienia" chip changes only after a resume, a manual refresh or a card action.
    val todoCount by produceState(0, refreshCount) {
        value = withContext(Dispatchers.IO) { countTodo(context) }
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        ScreenHeader("Karty kandydatów") {
            NeutralButton("Odśwież", { refreshCount++ })
        }
        ScreenColumn {

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Chip("Do zrobienia · $todoCount", filter == "TODO") { filter = "TODO" }
                Chip("Załatwione", filter == "DONE") { filter = "DONE" }
                Chip("Dziennik", filter == "LOG") { filter = "LOG" }
            }

            // The log tab shows LogRow items instead of cards, and card actions are not available
            // here.
            if (filter == "LOG") {
                if (logs.isEmpty()) EmptyBox("Dziennik jest pusty", "Tu zobaczysz każdą wiadomość, którą automat odebrał i wysłał (także w trybie testowym).")
                logs.forEach { row -> LogItem(row) }
            } else {
                if (cards.isEmpty()) EmptyBox(
                    if (filter == "TODO") "Na razie pusto" else "Brak załatwionych kart",
                    "Gdy automat zbierze odpowiedzi kandydatów po godzinach pracy, pojawią się tu ich karty. " +
                        "Możesz to sprawdzić od razu: Ustawienia → Test automatu."
                )
                for (card in cards) {
                    // The action's coroutine runs off the main thread and outlives nothing but
                    // this screen's scope; applyCardAction bumps refresh afterwards, so the list
                    // is re-queried at once.
                    CardItem(card) { action -> scope.launch(Dispatchers.IO) { applyCardAction(context, action, card, refresh) } }
                }
            }
        }
    }
}


@Composable
private fun EmptyBox(title: String, text: String) {
    DorbevanCard {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Hint(text)
    }
}

@Composable
private fun LogItem(row: LogRow) {
    // Only the exact value "OUT" counts as outgoing. Any other direction is drawn as incoming.
    val outgoing = row.direction == "OUT"
    // Outgoing = automation replies (dark); incoming = the candidate's own words (light).
    val bg = if (outgoing) Color(0xFF2C2727) else Color.White
    Column(
        Modifier
            .fillMaxWidth()
            .background(bg, RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        val head = if (outgoing) "↗ Wysłano do ${row.number}" else "↙ Odebrano od ${row.number}"
        Text("$head · ${fmtStamp(row.ts)}", color = if (outgoing) DorbevanColors.Border else DorbevanColors.InkMuted, style = MaterialTheme.typography.labelMedium)
        Text(row.text, color = if (outgoing) Color.White else DorbevanColors.Ink, style = MaterialTheme.typography.bodyMedium)
        // A blank status adds no third line, so most incoming rows show just the header and the
        // text.
        if (row.status.isNotBlank()) {
            Text(row.status, color = if (outgoing) DorbevanColors.Disabled else DorbevanColors.InkMuted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * FlowRow needs the ExperimentalLayoutApi opt-in. It lets the tags wrap onto new lines when the
 * name column takes most of the width.
 */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
private fun CardItem(card: Card, onAction: (String) -> Unit) {
    val context = LocalContext.current
    val shape = RoundedCornerShape(12.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color.White, shape)
            .let { if (card.urgent) it.border(2.dp, DorbevanColors.Brand, shape) else it }
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Identity: name (or number) + source + tags.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // When the name is blank, the number becomes the title and the separate number
                // hint is skipped, so the number never shows twice.
                Text(if (card.name.isBlank()) card.number else card.name, style = MaterialTheme.typography.titleMedium)
                if (card.name.isNotBlank()) Hint(card.number)
                Hint("${card.source}, ${fmtStamp(card.created)}")
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                if (card.urgent) Tag("PILNE", DorbevanColors.Brand, Color.White)
                // At most one of these tags is shown, and the first match wins. Status INCOMPLETE
                // or STOPPED beats the kind, and the kind beats status NEW. For example, a NEW
                // card of kind VACATION shows only URLOP, next to PILNE if it is urgent.
                when {
                    card.status == "INCOMPLETE" -> Tag("NIEKOMPLETNA", DorbevanColors.Background, DorbevanColors.InkMuted)
                    card.status == "STOPPED" -> Tag("STOP", DorbevanColors.Background, DorbevanColors.InkMuted)
                    card.kind == "COMPANY" || card.kind == "CANT" -> Tag("FIRMA", DorbevanColors.CompanyBg, DorbevanColors.CompanyFg)
                    card.kind == "VACATION" -> Tag("URLOP", DorbevanColors.CompanyBg, DorbevanColors.CompanyFg)
                    card.status == "NEW" -> Tag("NOWA", DorbevanColors.NewBg, DorbevanColors.NewFg)
                }
            }
        }

        // A value of 0 or less means no call is scheduled, so the line is left out.
        if (card.scheduled > 0) Text("Zadzwoń: " + fmtSchedule(card.scheduled), color = DorbevanColors.Brand, style = MaterialTheme.typography.titleSmall)

        for (a in card.answers) {
            Column {
                Hint(a.label)
                // Shows the raw answer followed by the parsed form only when there is one. For
                // example, raw "a" and parsed "b" render as "a  →  b", and a blank parsed value
                // renders as just "a".
                Text(a.raw + if (a.parsed.isNotBlank()) "  →  ${a.parsed}" else "", style = MaterialTheme.typography.bodyMedium)
            }
        }
        if (card.note.isNotBlank()) Hint(card.note)

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Uri.encode percent-escapes characters such as "+" or spaces in the number.
            // ACTION_DIAL only opens the dialer with the number filled in, and the SENDTO intent
            // opens an SMS app for that number.
            PrimaryButton("Zadzwoń", { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(card.number)))) }, Modifier.weight(1f))
            NeutralButton("Napisz SMS", { context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(card.number)))) }, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Cards already marked DONE have no mark-done button. Delete stays available for every
            // card, so it then fills the row alone.
            if (card.status != "DONE") SecondaryButton("Załatwione", { onAction("DONE") }, Modifier.weight(1f))
            NeutralButton("Usuń", { onAction("DELETE") }, Modifier.weight(1f))
        }
    }
}

/**
 * A small rounded label drawn with the given background and text colours, used for the status tags
 * above.
 */
@Composable
private fun Tag(text: String, bg: Color, fg: Color) {
    Box(Modifier.background(bg, RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 4.dp)) {
        Text(text, color = fg, style = MaterialTheme.typography.labelMedium)
    }
}
