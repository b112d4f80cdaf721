/*
 * Shows the saved message templates as a list, and opens an editor for one of them.
 * TemplatesScreen picks the view from a saved enum name. Each editor keeps its text in local
 * Compose state and writes every change through vm.set. Reset writes the default texts, waits for
 * those writes and then bumps a version counter. Remembered state is keyed on that counter, so the
 * fields reload from Settings. Previews go through TemplateEngine, which renders variables, can
 * strip diacritics and counts SMS parts.
 */
package pl.dorbevan.asystent

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * Maps variable names to the labels shown on the chips. A name missing from this map is shown as
 * the raw name (see VariableChips).
 */
private val variableLabels = mapOf(
    "imie" to "Twoje imię",
    "firma" to "Nazwa firmy",
    "godziny_pracy" to "Godziny pracy",
    "start_pracy" to "Początek pracy",
    "data_powrotu" to "Data powrotu",
    "zastepca_imie" to "Imię zastępcy",
    "zastepca_numer" to "Numer zastępcy",
    "termin" to "Termin kontaktu",
)

@Composable
fun TemplatesScreen(s: Settings, vm: MainViewModel) {
    // Holds the enum name as a String so rememberSaveable can keep it across configuration
    // changes. An empty string, or any name that matches no Msg entry, makes msg null and shows
    // the list.
    var editing by rememberSaveable { mutableStateOf("") }
    val msg = Msg.entries.firstOrNull { it.name == editing }
    if (msg == null) {
        MessageList(s) { editing = it.name }
    } else {
        // Going back clears the saved name, which returns to the list.
        MessageEditor(msg, s, vm) { editing = "" }
    }
}

@Composable
private fun MessageList(s: Settings, onOpen: (Msg) -> Unit) {
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("Moje wiadomości", subtitle = "Dotknij wiadomość, żeby ją zmienić")
        ScreenColumn {
            Msg.entries.forEach { msg ->
                val body = when (msg) {
                    // This when covers every Msg entry, so a new entry needs a branch here, in
                    // MessageEditor and in the reset block. The text is rendered with the current
                    // settings, so the card shows filled-in values rather than {placeholders}.
                    Msg.SURVEY -> TemplateEngine.render(s.welcomeTemplate, s)
                    Msg.COMPANY -> TemplateEngine.render(s.companyTemplate, s)
                    Msg.CANT -> TemplateEngine.render(s.cantTalkTemplate, s)
                    Msg.VACATION -> TemplateEngine.render(s.vacationTemplate, s)
                }
                Column(
                    Modifier.fillMaxWidth()
                        .background(Color.White, RoundedCornerShape(12.dp))
                        .clickable { onOpen(msg) }
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(msg.title, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                        Text("Zmień ›", color = DorbevanColors.Brand, style = MaterialTheme.typography.labelLarge)
                    }
                    Hint(msg.whenSent)
                    Box(
                        Modifier.fillMaxWidth()
                            .background(Color(0xFFEFECEC), RoundedCornerShape(10.dp))
                            .padding(10.dp)
                    ) {
                        // The list shows only a short excerpt; the full rendered text appears in
                        // the editor's PreviewBox.
                        Text(body, style = MaterialTheme.typography.bodySmall, maxLines = 3, overflow = TextOverflow.Ellipsis)
                    }
                    if (msg == Msg.SURVEY) {
                        // The question count comes from s.questions, not from the text the survey
                        // editor writes.
                        Hint("+ ${s.questions.size} pytań do kandydata")
                    }
                }
            }
        }
    }
}

@Composable
private fun MessageEditor(msg: Msg, s: Settings, vm: MainViewModel, onBack: () -> Unit) {
    // Bumped on reset so editors reload their text from storage.
    var version by remember { mutableStateOf(0) }
    // This scope is tied to the editor's composition. It awaits the reset writes before bumping
    // version.
    val scope = rememberCoroutineScope()

    Column(Modifier.fillMaxSize()) {
        ScreenHeader(msg.title) { NeutralButton("‹ Wstecz", onBack) }
        ScreenColumn {
            when (msg) {
                Msg.SURVEY -> SurveyEditor(s, vm, version)
                // Each branch passes the variable names offered as chips for that message and the
                // key its edits are saved under.
                Msg.COMPANY -> SingleMessage(s.companyTemplate, s, version, listOf("imie", "firma", "start_pracy")) {
                    vm.set(Keys.companyTemplate, it)
                }
                Msg.CANT -> SingleMessage(s.cantTalkTemplate, s, version, listOf("imie", "firma")) {
                    vm.set(Keys.cantTalkTemplate, it)
                }
                Msg.VACATION -> SingleMessage(
                    s.vacationTemplate, s, version,
                    listOf("imie", "firma", "data_powrotu", "zastepca_imie", "zastepca_numer")
                ) { vm.set(Keys.vacationTemplate, it) }
            }

            SecondaryButton("Przywróć domyślną treść", {
                // Each branch collects the Jobs from vm.set. The survey resets three keys
                // (welcome, questions, confirmation); the other messages reset one each.
                val writes = when (msg) {
                    Msg.SURVEY -> listOf(
                        vm.set(
                            Keys.welcomeTemplate,
                            "Dzień dobry, tu {imie} z {firma}. Pracuję {godziny_pracy}. Odpowiedz na kilka krótkich pytań, żebym oddzwoniła przygotowana."
                        ),
                        vm.set(
                            Keys.surveyQuestionsText,
                            "Język rozmowy|CHOICE|W jakim języku rozmawiamy? / Which language?|polski;English\nCzego dotyczy sprawa|CHOICE|Czego dotyczy sprawa?|Oferta pracy;Już pracuję przez Was!;Inne\nKiedy kontakt|TIME|Kiedy możemy się skontaktować? Np. \u201ejutro o 10\u201d|\nImię i nazwisko|TEXT?|Jak masz na imię i nazwisko? (opcjonalnie)|"
                        ),
                        vm.set(Keys.confirmTemplate, "Dziękuję! Zadzwonię {termin}. {imie}, {firma}"),
                    )
                    Msg.COMPANY -> listOf(vm.set(
                        Keys.companyTemplate,
                        "Dzień dobry, tu {imie}. Jestem już po pracy, oddzwonię jutro po {start_pracy}. Jeśli to pilne, napisz proszę, w jakiej sprawie."
                    ))
                    Msg.CANT -> listOf(vm.set(
                        Keys.cantTalkTemplate,
                        "Nie mogę teraz rozmawiać. Napisz proszę, w jakiej sprawie dzwonisz – odezwę się najszybciej, jak to możliwe."
                    ))
                    Msg.VACATION -> listOf(vm.set(
                        Keys.vacationTemplate,
                        "Dzień dobry, tu {imie} z {firma}. Jestem na urlopie do {data_powrotu}. W pilnych sprawach proszę dzwonić do {zastepca_imie}: {zastepca_numer}. Na pozostałe wiadomości odpowiem po powrocie."
                    ))
                }
                // Bumped once the stored values are written, so remember(version) blocks reload
                // from the new defaults instead of keeping the edited text.
                scope.launch { writes.joinAll(); version++ }
            }, Modifier.fillMaxWidth())
        }
    }
}

/** Auto-saving message editor with the variable palette and an SMS preview pane
 *  (shows length, SMS count and unknown variables). */
@Composable
private fun MessageField(
    initial: String,
    s: Settings,
    version: Int,
    variables: List<String>,
    minLines: Int = 4,
    onSave: (String) -> Unit,
) {
    // The text reloads from initial only when version changes. Otherwise the local value survives
    // recompositions even though initial changes after every save, so the field is not overwritten
    // while typing.
    var text by remember(version) { mutableStateOf(initial) }
    SettingsField(text, { text = it; onSave(it) }, "Treść wiadomości", minLines = minLines)
    VariableChips(variables) {
        // A chip always appends at the end of the text, not at the cursor. The save is called here
        // because adding the text does not go through SettingsField's change callback.
        text += "{$it}"
        onSave(text)
    }
    PreviewBox(text, s)
}

@Composable
private fun SingleMessage(
    initial: String, s: Settings, version: Int, variables: List<String>,
    onSave: (String) -> Unit,
) {
    DorbevanCard {
        MessageField(initial, s, version, variables, onSave = onSave)
    }
}

@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
private fun VariableChips(variables: List<String>, onPick: (String) -> Unit) {
    Hint("Dotknij, aby dopisać na końcu tekstu – aplikacja sama wstawi Twoje dane:")
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A name missing from variableLabels falls back to the raw name, e.g. "+ termin" if
        // "termin" had no label.
        variables.forEach { v -> Chip("+ ${variableLabels[v] ?: v}", false) { onPick(v) } }
    }
}

@Composable
private fun PreviewBox(template: String, s: Settings) {
    val rendered = TemplateEngine.render(template, s)
    // The length and part count are taken on the same text that is displayed, after optional
    // diacritic stripping. This way the figures match what the recipient gets.
    val out = if (s.stripDiacritics) TemplateEngine.stripDiacritics(rendered) else rendered
    val (len, parts) = TemplateEngine.smsCount(out)
    // Unknown variables are checked on the raw template, because rendering has already replaced
    // the known ones in out.
    val unknown = TemplateEngine.unknownVariables(template)
    Hint("Tak zobaczy to odbiorca:")
    Box(
        Modifier.fillMaxWidth()
            .background(Color(0xFFEFECEC), RoundedCornerShape(12.dp))
            .padding(12.dp)
    ) {
        Text(out, style = MaterialTheme.typography.bodyMedium)
    }
    // Builds the Polish plural: 1 gives "1 SMS", while 2 gives "2 SMS-ów".
    Hint("$len znaków · $parts SMS" + if (parts == 1) "" else "-ów")
    if (unknown.isNotEmpty()) {
        // joinToString uses its default ", " separator, e.g. "{abc}, {xyz}".
        val list = unknown.joinToString { "{$it}" }
        Text(
            "Nieznana zmienna: $list – usuń ją albo użyj przycisku z listy.",
            color = DorbevanColors.Brand,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun SurveyEditor(s: Settings, vm: MainViewModel, version: Int) {
    // Welcome message
    DorbevanCard {
        SectionTitle("1. Powitanie")
        Hint("Pierwsza wiadomość do kandydata.")
        MessageField(
            s.welcomeTemplate, s, version,
            listOf("imie", "firma", "godziny_pracy")
        ) { vm.set(Keys.welcomeTemplate, it) }
    }

    // Questions (editable in place, up to 5)
    val questions = remember(version) { mutableStateListOf(*parseQuestions(s.surveyQuestionsText).toTypedArray()) }
    // Every save serializes the whole question list, so any edit, move or delete rewrites the
    // stored text as one value.
    fun save() = vm.set(Keys.surveyQuestionsText, serializeQuestions(questions.toList()))
    // Bumped on every reorder or delete: the cards are keyed on it and on version, so each reloads
    // the question now at its place.
    var moves by remember { mutableStateOf(0) }

    SectionTitle("2. Pytania do kandydata (${questions.size} z 5)")
    Hint("Aplikacja zadaje je po kolei, a odpowiedzi trafiają na kartę kandydata.")
    // Keying on moves makes every card a new composition after a move or delete, so its remembered
    // fields drop. For example, pressing ↑ on the second question swaps it with the first and sets
    // moves to 1. Both cards then re-read text from the question now at their index instead of
    // showing the old text.
    questions.forEachIndexed { i, q -> key(version, moves, i) {
        QuestionCard(
            index = i, question = q,
            canUp = i > 0, canDown = i < questions.lastIndex,
            onChange = { questions[i] = it; save() },
            onUp = { questions.add(i - 1, questions.removeAt(i)); moves++; save() },
            onDown = { questions.add(i + 1, questions.removeAt(i)); moves++; save() },
            onDelete = { questions.removeAt(i); moves++; save() },
        )
    } }
    // The limit of five is kept only by hiding this button once the list holds five questions.
    if (questions.size < 5) {
        SecondaryButton("+ Dodaj pytanie", {
            // A new question starts as free text with an empty label and is saved right away.
            questions.add(SurveyQuestion("Nowe pytanie", "", SurveyQuestion.Type.TEXT))
            save()
        }, Modifier.fillMaxWidth())
    }

    // Confirmation
    DorbevanCard {
        SectionTitle("3. Podziękowanie na końcu")
        Hint("Wysyłane po ostatniej odpowiedzi. Termin kontaktu aplikacja wstawi sama.")
        MessageField(
            s.confirmTemplate, s, version,
            listOf("termin", "imie", "firma"), minLines = 2
        ) { vm.set(Keys.confirmTemplate, it) }
    }
}

@Composable
private fun QuestionCard(
    index: Int,
    question: SurveyQuestion,
    canUp: Boolean,
    canDown: Boolean,
    onChange: (SurveyQuestion) -> Unit,
    onUp: () -> Unit,
    onDown: () -> Unit,
    onDelete: () -> Unit,
) {
    // The key call in SurveyEditor changes on every move or delete, so the advanced section
    // collapses again after a reorder.
    var expanded by rememberSaveable(index) { mutableStateOf(false) }
    // SurveyEditor re-creates the card after a reorder, delete or reset, so it loads the text of the
    // question now at its place; typing keeps the local value so the cursor is not reset on each
    // save.
    var text by remember(index, question.text.isEmpty()) { mutableStateOf(question.text) }
    // Keeps the options as typed, including separators and spaces. Only the parsed list is stored,
    // so without this local string typing "Tak;" would lose the trailing semicolon on the next
    // recomposition.
    var optionsText by remember(index) { mutableStateOf(question.options.joinToString("; ")) }

    DorbevanCard {
        // Header: number badge + reorder/delete
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Box(
                Modifier.size(28.dp).background(DorbevanColors.Ink, CircleShape),
                contentAlignment = Alignment.Center,
            ) { Text("${index + 1}", color = Color.White, style = MaterialTheme.typography.labelMedium) }
            Box(Modifier.weight(1f))
            if (canUp) NeutralButton("↑", onUp, Modifier.size(44.dp))
            if (canDown) NeutralButton("↓", onDown, Modifier.size(44.dp))
            NeutralButton("✕", onDelete, Modifier.size(44.dp))
        }

        SettingsField(text, { text = it; onChange(question.copy(text = it)) }, "Treść pytania", minLines = 2)
        if (question.type == SurveyQuestion.Type.CHOICE) {
            SettingsField(optionsText, {
                optionsText = it
                // Splits on semicolons, trims each part and drops empty ones. For example, "Tak;
                // ;Nie " becomes [Tak, Nie].
                onChange(question.copy(options = it.split(";").map { s -> s.trim() }.filter { s -> s.isNotEmpty() }))
            }, "Możliwe odpowiedzi (oddziel średnikiem)")
            // Parsed from the local string rather than question.options, so the hint follows
            // typing at once. For example, "Oferta!; Inne" gives "1 – Oferta, 2 – Inne".
            val opts = optionsText.split(";").map { it.trim() }.filter { it.isNotEmpty() }
            if (opts.isNotEmpty()) {
                // Numbered options the candidate answers with, without the urgency marker.
                val numbered = opts.mapIndexed { i, o -> "${i + 1} – ${o.removeSuffix("!")}" }
                    .joinToString(", ")
                Hint("Kandydat odpisze cyfrą: $numbered")
            }
        }

        // Advanced options collapsed
        Box(Modifier.fillMaxWidth().clickable { expanded = !expanded }.padding(vertical = 8.dp)) {
            Text(
                if (expanded) "Mniej ustawień ▲" else "Więcej ustawień ▼",
                color = DorbevanColors.Brand, style = MaterialTheme.typography.labelLarge,
            )
        }
        if (expanded) {
            Hint("Jakiej odpowiedzi oczekujesz?")
            // The four types are split across two segments. Each segment shows its first type when
            // the question's type belongs to the other pair. A TIME question therefore shows TIME
            // in the first segment and TEXT in the second. Tapping either segment replaces the
            // type.
            Segment(
                listOf(SurveyQuestion.Type.CHOICE, SurveyQuestion.Type.TIME),
                question.type.takeIf { it in listOf(SurveyQuestion.Type.CHOICE, SurveyQuestion.Type.TIME) }
                    ?: SurveyQuestion.Type.CHOICE,
                { if (it == SurveyQuestion.Type.CHOICE) "Wybór z listy" else "Termin" },
            ) { onChange(question.copy(type = it)) }
            Segment(
                listOf(SurveyQuestion.Type.TEXT, SurveyQuestion.Type.YES_NO),
                question.type.takeIf { it in listOf(SurveyQuestion.Type.TEXT, SurveyQuestion.Type.YES_NO) }
                    ?: SurveyQuestion.Type.TEXT,
                { if (it == SurveyQuestion.Type.TEXT) "Dowolny tekst" else "Tak / Nie" },
            ) { onChange(question.copy(type = it)) }

            // The label is read straight from question, with no local state. Each keystroke goes
            // through onChange and comes back with the next recomposition.
            SettingsField(question.label, { onChange(question.copy(label = it)) }, "Nazwa na karcie kandydata")
            CheckRow("Kandydat może pominąć to pytanie", question.optional) {
                onChange(question.copy(optional = it))
            }
            Hint("W odpowiedziach do wyboru dopisz „!” na końcu opcji, aby oznaczyć sprawę jako pilną.")
        }
    }
}
