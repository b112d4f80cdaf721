/*
 * Builds the app's start screen in Jetpack Compose: a brand bar with a settings button, then a
 * scrolling stack of cards for the auto-reply switch, test mode, reply mode, vacation, call
 * forwarding, work hours and candidate cards. Every card draws only from the Settings passed in
 * and reports changes through MainViewModel, mostly model.set with a Keys entry. A switch or
 * choice therefore shows its new state only after the caller passes in updated Settings.
 * Navigation goes through the on* callbacks, and the forwarding row also dials carrier codes
 * through Forwarding.
 */
package pl.dorbevan.asystent

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pl.dorbevan.asystent.DorbevanColors.Border
import pl.dorbevan.asystent.DorbevanColors.Brand
import pl.dorbevan.asystent.DorbevanColors.Disabled
import pl.dorbevan.asystent.DorbevanColors.Ink
import pl.dorbevan.asystent.DorbevanColors.InkMuted

/**
 * Pairs each day number with its short Polish label, Monday first. HoursCard tests the numbers
 * against settings.workDays, so they must match how work days are stored.
 */
private val dayLabelsStart = listOf(1 to "Pn", 2 to "Wt", 3 to "Śr", 4 to "Cz", 5 to "Pt", 6 to "Sb", 7 to "Nd")

/** What gets sent after hours for the given reply mode, as a short phrase. */
private fun whatWeSend(m: ReplyMode): String = when (m) {
    // This when is exhaustive over ReplyMode, so adding an enum entry forces an update here and in
    // the descriptions inside StartScreen.
    ReplyMode.CANDIDATE -> "ankietę"
    ReplyMode.COMPANY -> "krótką wiadomość"
    ReplyMode.CANT_TALK -> "prośbę o opisanie sprawy"
}

/** One plain sentence describing current state. */
private fun statusSentence(s: Settings): String = when {
    // The order of the branches sets the priority. Off beats vacation, vacation beats skip-today,
    // and skip-today beats work hours. For example, with the automat on, an active vacation and
    // skipToday set, the vacation sentence is shown.
    !s.automatEnabled -> "Nic nie odpisuję."
    vacationActive(s) -> {
        // A blank vacationTo means the vacation is open-ended, so no date is formatted.
        val until = if (s.vacationTo.isBlank()) "Urlop do odwołania" else "Urlop do ${fmtDate(s.vacationTo)}"
        "$until – odpisuję przez całą dobę."
    }
    s.skipToday -> "Dziś pomijam – jutro wracam do normy."
    // During work hours the sentence says when replies will start, using workEndMin formatted by
    // TemplateEngine.fmtMinutes, and what will be sent in the current reply mode.
    inWorkHours(s) -> "Jesteś w pracy. Od ${TemplateEngine.fmtMinutes(s.workEndMin)} wyślę ${whatWeSend(s.replyMode)}."
    else -> "Po godzinach pracy – odpisuję: ${whatWeSend(s.replyMode)}."
}

/**
 * Assembles the whole start screen from the current settings. Each section gets the settings and
 * model it needs, and the navigation lambdas are passed straight through to the rows that open
 * other screens.
 */
@Composable
fun StartScreen(
    settings: Settings,
    model: MainViewModel,
    onOpenSettings: () -> Unit,
    onGoCards: () -> Unit,
    onGoVacation: () -> Unit,
    onGoTemplates: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        // Top brand bar
        Row(
            Modifier
                .fillMaxWidth()
                .background(Brand)
                .statusBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(R.drawable.dorbevan_badge),
                contentDescription = "Dorbevan",
                modifier = Modifier.height(36.dp),
            )
            // This empty weighted Box takes up the leftover width, which pushes the settings
            // button to the right edge of the bar.
            Box(Modifier.weight(1f))
            // The 44dp clickable box gives the icon a touch target larger than the icon itself.
            Box(
                Modifier
                    .size(44.dp)
                    .clickable(onClick = onOpenSettings),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Outlined.Settings, "Ustawienia", tint = Color.White)
            }
        }

        ScreenColumn {
            PermissionsBanner()

            // The big answer: one clear on/off.
            StatusHero(settings, model)

            // Test mode.
            TestModeCard(settings, model)

            // What to send after hours.
            SectionTitle("Co odpisać po godzinach pracy?")
            // Draws one ReplyChoice per enum entry, in declaration order. A click stores the
            // entry's name string under Keys.replyMode, and the choice is highlighted when
            // settings.replyMode equals that entry.
            for (mode in ReplyMode.entries) {
                ReplyChoice(
                    title = mode.label,
                    description = when (mode) {
                        ReplyMode.CANDIDATE -> "Zadaję kandydatowi kilka pytań SMS-em i zbieram odpowiedzi w kartach."
                        ReplyMode.COMPANY -> "Krótka wiadomość: jestem po pracy, oddzwonię jutro."
                        ReplyMode.CANT_TALK -> "Proszę, żeby napisał, w jakiej sprawie dzwonił."
                    },
                    selected = settings.replyMode == mode,
                    onClick = { model.set(Keys.replyMode, mode.name) },
                )
            }
            TextLink("Zmień treść wiadomości ›", onGoTemplates)

            // Vacation + call forwarding.
            SectionTitle("Gdy mnie nie ma")
            VacationRow(settings, model, onGoVacation)
            ForwardingRow(settings, model, onGoVacation)

            // Work hours (one card).
            HoursCard(settings, model)

            // Candidate cards shortcut.
            CardsTile(onGoCards)

            // The label and the action both depend on skipToday. The link always passes the
            // opposite of the current value, so one tap sets skip-today and the next tap undoes
            // it.
            TextLink(
                if (settings.skipToday) "Cofnij „Pomiń dzisiaj”" else "Pomiń dzisiaj (automat milczy do północy)",
            ) { model.skipToday(!settings.skipToday) }
        }
    }
}

@Composable
private fun StatusHero(settings: Settings, model: MainViewModel) {
    // When the automat is on, the card uses a dark Ink background with light text. When off, it
    // uses a white background with dark text, so the state is readable without the switch.
    val on = settings.automatEnabled
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (on) Ink else Color.White, RoundedCornerShape(16.dp))
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                if (on) "AutoResponder włączony" else "AutoResponder wyłączony",
                color = if (on) Color.White else Ink,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                statusSentence(settings),
                color = if (on) Border else InkMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The switch only writes Keys.automatEnabled. Its checked position comes from settings,
        // not from local state.
        DorbevanSwitch(on) { model.set(Keys.automatEnabled, it) }
    }
}

@Composable
private fun ReplyChoice(title: String, description: String, selected: Boolean, onClick: () -> Unit) {
    // Works like a radio button. The selected entry gets a 2dp Brand border and a filled inner
    // dot, and the others get a 1dp Border outline and an empty ring.
    val shape = RoundedCornerShape(12.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .background(Color.White, shape)
            .border(if (selected) 2.dp else 1.dp, if (selected) Brand else Border, shape)
            .clickable(onClick = onClick)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(22.dp)
                .border(2.dp, if (selected) Brand else Disabled, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) Box(
                Modifier.size(12.dp).background(Brand, CircleShape),
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            Hint(description)
        }
    }
}

@Composable
private fun ActionRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onToggle: (Boolean) -> Unit,
    onOpen: () -> Unit,
) {
    // A row with a text block and a switch.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .background(Color.White, RoundedCornerShape(12.dp))
            .padding(start = 14.dp, top = 8.dp, end = 10.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the text column is clickable and calls onOpen. The switch handles its own taps
        // through onToggle, so the two areas do not trigger each other.
        Column(Modifier.weight(1f).clickable(onClick = onOpen), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            Hint(subtitle)
        }
        DorbevanSwitch(checked, onToggle)
    }
}

@Composable
private fun VacationRow(settings: Settings, model: MainViewModel, onGoVacation: () -> Unit) {
    // A substitute counts as set when either a name or a number is filled in.
    val hasSub = settings.substituteName.isNotBlank() || settings.substituteNumber.isNotBlank()
    // The first matching branch wins. An enabled vacation with an end date shows the date, an
    // enabled one without a date shows "until cancelled", and a disabled one shows the substitute
    // if there is one.
    val status = when {
        settings.vacationEnabled && settings.vacationTo.isNotBlank() ->
            "Włączony do ${fmtDate(settings.vacationTo)} · dotknij, by zmienić daty"
        settings.vacationEnabled -> "Włączony do odwołania"
        // The name is shown when present, otherwise the raw substitute number.
        hasSub -> "Wyłączony · zastępca: ${settings.substituteName.ifBlank { settings.substituteNumber }}"
        else -> "Ustaw daty i zastępcę"
    }
    ActionRow(
        title = "Jestem na urlopie",
        subtitle = status,
        checked = settings.vacationEnabled,
        onToggle = {
            // Activating with no substitute yet: send the user to the
            // vacation screen instead.
            if (it && !hasSub) onGoVacation() else model.set(Keys.vacationEnabled, it)
        },
        onOpen = onGoVacation,
    )
}

@Composable
private fun ForwardingRow(settings: Settings, model: MainViewModel, onGoVacation: () -> Unit) {
    // The context is read during composition because Forwarding.dial needs it later inside the
    // toggle callback.
    val context = LocalContext.current
    val number = Forwarding.normalizeNumber(settings.substituteNumber)
    // The substitute number counts as usable only when it is at least 6 characters long after
    // normalizeNumber. Turning on with a shorter or blank number sends the user to the vacation
    // screen instead of dialling; turning off needs no number.
    val ready = number.length >= 6
    // OFF is mapped to NO_ANSWER so the enable and disable codes are always built for a concrete
    // mode. The same resolved mode is used both to turn forwarding on and to turn it off.
    val mode = if (settings.forwardMode == ForwardMode.OFF) ForwardMode.NO_ANSWER else settings.forwardMode
    // Prefers the substitute's name and falls back to the normalized number, not the raw one.
    val who = settings.substituteName.ifBlank { number }
    val status = when {
        settings.forwardActive -> "Włączone na $who · wyłącz przełącznikiem"
        ready -> "Wyłączone · dotknij przełącznika, by przekierować na $who"
        else -> "Najpierw wybierz zastępcę"
    }
    ActionRow(
        title = "Przekieruj połączenia",
        subtitle = status,
        checked = settings.forwardActive,
        onToggle = {
            when {
                it && !ready -> onGoVacation()
                it -> {
                    // Stores NO_ANSWER as the forward mode only when none was chosen yet, so a
                    // mode the user already picked is kept.
                    if (settings.forwardMode == ForwardMode.OFF) model.set(Keys.forwardMode, mode.name)
                    // When enableCode returns null, nothing is dialled, but forwardActive is still
                    // set to true on the next line.
                    Forwarding.enableCode(mode, number)?.let { code -> Forwarding.dial(context, code) }
                    model.set(Keys.forwardActive, true)
                }
                else -> {
                    // Turning forwarding off needs no substitute number, only the mode, to build
                    // the disable code.
                    Forwarding.disableCode(mode)?.let { code -> Forwarding.dial(context, code) }
                    model.set(Keys.forwardActive, false)
                }
            }
        },
        onOpen = onGoVacation,
    )
    Hint(
        "Po przełączeniu otworzy się Telefon z kodem – naciśnij zieloną słuchawkę.",
        Modifier.padding(horizontal = 4.dp),
    )
}

@Composable
private fun HoursCard(settings: Settings, model: MainViewModel) {
    // This edit toggle is plain UI state. It survives recomposition but is not saved in Settings,
    // and it starts closed each time the card enters composition.
    var editing by remember { mutableStateOf(false) }
    DorbevanCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Hint("Pracuję")
                Text(TemplateEngine.workHoursText(settings), style = MaterialTheme.typography.titleMedium)
            }
            NeutralButton(if (editing) "Gotowe" else "Zmień", { editing = !editing })
        }
        if (editing) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                // The start time moves in 30-minute steps and is clamped between 0 and workEndMin
                // - 30. For example, with start 930 and end 960, plus gives min(960, 930) = 930,
                // so the start stays at least half an hour before the end.
                Stepper(
                    label = "Od",
                    value = TemplateEngine.fmtMinutes(settings.workStartMin),
                    onMinus = { model.set(Keys.workStartMin, (settings.workStartMin - 30).coerceAtLeast(0)) },
                    onPlus = { model.set(Keys.workStartMin, (settings.workStartMin + 30).coerceAtMost(settings.workEndMin - 30)) },
                )
                // The end time is clamped between workStartMin + 30 and 23*60+30 = 1410 minutes.
                // For example, with start 480 and end 510, minus gives max(480, 510) = 510, so the
                // end does not move.
                Stepper(
                    label = "Do",
                    value = TemplateEngine.fmtMinutes(settings.workEndMin),
                    onMinus = { model.set(Keys.workEndMin, (settings.workEndMin - 30).coerceAtLeast(settings.workStartMin + 30)) },
                    onPlus = { model.set(Keys.workEndMin, (settings.workEndMin + 30).coerceAtMost(23 * 60 + 30)) },
                )
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each chip toggles its day. A tap passes the whole new collection of work days to
                // setWorkDays, with the day removed if present or added if absent.
                for ((d, label) in dayLabelsStart) {
                    DayChip(
                        label = label,
                        selected = d in settings.workDays,
                        modifier = Modifier.weight(1f),
                    ) { model.setWorkDays(if (d in settings.workDays) settings.workDays - d else settings.workDays + d) }
                }
            }
        }
    }
}

@Composable
private fun CardsTile(onGoCards: () -> Unit) {
    // The whole tile is one clickable area that calls onGoCards.
    Row(
        Modifier
            .fillMaxWidth()
            .background(Ink, RoundedCornerShape(12.dp))
            .clickable(onClick = onGoCards)
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(48.dp)
                .background(Brand, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "0",
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        Column {
            Text("Karty kandydatów", color = Color.White, style = MaterialTheme.typography.titleMedium)
            Text("Zebrane po godzinach", color = Border, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Spans the full width with at least 44dp of height, so the whole row is tappable even though the
 * text sits at the start.
 */
@Composable
private fun TextLink(text: String, onClick: () -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(text, color = Brand, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
    }
}
