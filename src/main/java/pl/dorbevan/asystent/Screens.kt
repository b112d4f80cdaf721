/*
 * Shared Compose building blocks (scrolling screen column, header, cards, buttons, chips, text
 * fields) and two screens built from them: vacation with substitute and call forwarding, and
 * settings with a manual test card. Each screen receives an immutable settings snapshot, and every
 * user change goes through vm.set with a key. The screen only reflects a change once a new
 * snapshot arrives. PersistedField breaks that loop for typing by keeping its own text state, and
 * resetKey lets an outside change such as a picked contact replace that text. Dates are stored as
 * ISO strings and parsed leniently, with fallbacks, wherever they are read.
 */
package pl.dorbevan.asystent

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * Day numbers follow DayOfWeek.value (Monday = 1 … Sunday = 7), the same numbering inWorkHours
 * checks against workDays.
 */
private val dayLabels = listOf(
    1 to "Pn", 2 to "Wt", 3 to "Śr", 4 to "Cz", 5 to "Pt", 6 to "Sb", 7 to "Nd"
)

/** Czy dzisiaj mieści się w zaplanowanym urlopie. */
fun vacationActive(s: Settings, today: LocalDate = LocalDate.now()): Boolean {
    // The switch wins over the dates: with vacationEnabled off the result is false whatever the
    // dates say.
    if (!s.vacationEnabled) return false
    // A blank or malformed date parses to null, and null means that side of the range is open.
    val from = runCatching { LocalDate.parse(s.vacationFrom) }.getOrNull()
    val to = runCatching { LocalDate.parse(s.vacationTo) }.getOrNull()
    // Both bounds are inclusive, so the start day and the end day both count as vacation. With
    // both dates null, any day counts while the flag is on.
    return (from == null || !today.isBefore(from)) && (to == null || !today.isAfter(to))
}

/** Czy lokalny czas mieści się w godzinach pracy. */
fun inWorkHours(s: Settings, now: LocalDateTime = LocalDateTime.now()): Boolean {
    // Minutes since midnight, e.g. 9:30 gives 9 * 60 + 30 = 570, compared against workStartMin and
    // workEndMin.
    val m = now.hour * 60 + now.minute
    // Start is inclusive and end exclusive. With start 480 and end 960, 8:00 is inside and 16:00
    // is already outside. The day must also be listed in workDays.
    return now.dayOfWeek.value in s.workDays && m >= s.workStartMin && m < s.workEndMin
}

/**
 * Day without a leading zero, then a two-digit month. Any parse failure, including an empty
 * string, shows an em dash instead of throwing.
 */
fun fmtDate(iso: String): String =
    runCatching { LocalDate.parse(iso).format(DateTimeFormatter.ofPattern("d.MM")) }
        .getOrDefault("—")

/**
 * Prefixes the Polish short weekday name. A blank or unparseable value shows the prompt "wybierz",
 * so an unset start date reads as a call to pick one.
 */
private fun fmtDateLong(iso: String): String =
    runCatching {
        LocalDate.parse(iso).format(DateTimeFormatter.ofPattern("E d.MM", Locale("pl")))
    }.getOrDefault("wybierz")

// --- Reużywalne bloki ------------------------------------------------------

@Composable
fun ScreenColumn(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Because the whole column scrolls, children get unbounded height, so they cannot fill or
    // weight the remaining vertical space.
    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content
    )
}

/** Nagłówek ekranu z opcjonalnym podtytułem i elementem po prawej stronie. */
@Composable
fun ScreenHeader(title: String, subtitle: String? = null, trailing: @Composable () -> Unit = ComposableSingletonsScreens.emptyContent) {
    // Background comes before statusBarsPadding, so the white extends under the status bar while
    // the title sits below it.
    Row(
        Modifier
            .fillMaxWidth()
            .background(Color.White)
            .statusBarsPadding()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted column takes all free width, which pushes trailing to the right edge.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            if (subtitle != null) Hint(subtitle)
        }
        trailing()
    }
}

/**
 * Pole tekstowe, które nie cofa się podczas pisania: wartością rządzi lokalny
 * stan, a magazyn tylko dostaje zapis.
 * [resetKey] jest potrzebny tylko tam, gdzie wartość da się zmienić inną drogą
 * niż wpisanie (np. wybór kontaktu) – wtedy pole ma wyświetlić świeży stan.
 */
@Composable
fun PersistedField(
    initial: String,
    label: String,
    resetKey: Any? = Unit,
    singleLine: Boolean = true,
    minLines: Int = 1,
    onSave: (String) -> Unit
) {
    // Keyed on resetKey, so later changes to initial are ignored until the key changes. With the
    // default Unit the field keeps what was typed for as long as it stays composed. Every
    // keystroke is saved at once through onSave.
    val text = remember(resetKey) { mutableStateOf(initial) }
    SettingsField(
        value = text.value,
        onChange = { text.value = it; onSave(it) },
        label = label,
        singleLine = singleLine,
        minLines = minLines
    )
}

/** Biała karta z zaokrąglonymi rogami; zawartość ułożona jedna pod drugą. */
@Composable
fun DorbevanCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Background is drawn before padding, so the 16 dp inset lies inside the rounded white
    // surface.
    Column(
        modifier
            .fillMaxWidth()
            .background(DorbevanColors.Surface, RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content
    )
}

@Composable
fun Hint(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, color = DorbevanColors.InkMuted, style = MaterialTheme.typography.bodySmall)
}

@Composable
fun SectionTitle(text: String) {
    Text(text, color = DorbevanColors.Ink, style = MaterialTheme.typography.titleMedium)
}

/**
 * Shared by PrimaryButton and OutlinedAction so every button variant has the same corners and
 * inner spacing.
 */
private val buttonShape = RoundedCornerShape(12.dp)
private val buttonPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)

/** Główna akcja: wypełniony kolorem marki; wyłączony jest szary. */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // Disabled colours are set explicitly so a disabled primary button turns grey instead of a
    // faded brand colour.
    Button(
        onClick, modifier, enabled, buttonShape,
        ButtonDefaults.buttonColors(
            containerColor = DorbevanColors.Brand, contentColor = Color.White,
            disabledContainerColor = DorbevanColors.Divider, disabledContentColor = DorbevanColors.InkMuted
        ),
        contentPadding = buttonPadding
    ) { Text(text, style = MaterialTheme.typography.labelLarge) }
}

/** Akcja poboczna: obrys i tekst w kolorze marki. */
@Composable
fun SecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) =
    OutlinedAction(text, onClick, modifier, enabled, DorbevanColors.Brand, DorbevanColors.Brand)

/** Akcja neutralna: szary obrys, ciemny tekst. */
@Composable
fun NeutralButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) =
    OutlinedAction(text, onClick, modifier, enabled, DorbevanColors.Ink, DorbevanColors.Border)

/** Wyłączony przycisk ma szary tekst i obrys. */
@Composable
private fun OutlinedAction(text: String, onClick: () -> Unit, modifier: Modifier, enabled: Boolean, color: Color, border: Color) {
    // The border colour is chosen here from enabled, because the colour set passed to
    // OutlinedButton sets content colours only. A disabled button gets the Divider border.
    OutlinedButton(
        onClick, modifier, enabled, buttonShape,
        ButtonDefaults.outlinedButtonColors(contentColor = color, disabledContentColor = DorbevanColors.Disabled),
        border = BorderStroke(1.dp, if (enabled) border else DorbevanColors.Divider),
        contentPadding = buttonPadding
    ) { Text(text, style = MaterialTheme.typography.labelLarge) }
}

@Composable
fun DorbevanSwitch(checked: Boolean, onChange: (Boolean) -> Unit) {
    // Only track, thumb and border colours are overridden; the other switch colours stay at their
    // defaults.
    Switch(
        checked, onChange,
        colors = SwitchDefaults.colors(
            checkedTrackColor = DorbevanColors.Brand,
            uncheckedTrackColor = DorbevanColors.Divider,
            uncheckedThumbColor = DorbevanColors.InkMuted,
            uncheckedBorderColor = DorbevanColors.Border
        )
    )
}

/** Wiersz z polem wyboru; dotknięcie całego wiersza przełącza. */
@Composable
fun CheckRow(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row is one toggleable with the Checkbox role, so a tap anywhere flips the value
    // and accessibility services see a single control.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Checkbox, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null onCheckedChange keeps the checkbox from handling taps itself, so each toggle goes
        // through the row and is reported once.
        Checkbox(checked, null, colors = CheckboxDefaults.colors(checkedColor = DorbevanColors.Brand))
        Text(text, Modifier.padding(start = 8.dp), style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Same look and behaviour as DayChip, with the default modifier.
 */
@Composable
fun Chip(text: String, selected: Boolean, onClick: () -> Unit) = DayChip(text, selected, onClick = onClick)

/** Wybrany: tło marki i biały tekst; niewybrany: biały z obrysem. */
@Composable
fun DayChip(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // 50 percent corners give a pill shape at any height.
    val shape = RoundedCornerShape(50)
    // selectable comes before padding, so the padded area is part of the touch target. Background
    // and border are drawn first, so the outline follows the pill shape.
    Box(
        modifier
            .heightIn(min = 36.dp)
            .background(if (selected) DorbevanColors.Brand else Color.White, shape)
            .border(1.dp, if (selected) DorbevanColors.Brand else DorbevanColors.Border, shape)
            .selectable(selected, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(label, color = if (selected) Color.White else DorbevanColors.Ink, style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * Pole tekstowe ustawień. [singleLine] = false pozwala na wiele linii ([minLines]).
 */
@Composable
fun SettingsField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    singleLine: Boolean = false,
    minLines: Int = 1
) {
    // Unlike PersistedField, the default here is multi-line (singleLine = false).
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = singleLine,
        minLines = minLines,
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = DorbevanColors.Brand, focusedLabelColor = DorbevanColors.Brand,
            unfocusedBorderColor = DorbevanColors.Border, unfocusedContainerColor = Color.White,
            focusedContainerColor = Color.White
        )
    )
}

/** Jeden przycisk na opcję; wybrana ma tło marki. */
@Composable
fun <T> Segment(options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Selection is decided with ==, so if selected is not among options, no chip is
        // highlighted. Weight 1 gives every option an equal width.
        for (o in options) DayChip(label(o), o == selected, Modifier.weight(1f)) { onSelect(o) }
    }
}

@Composable
fun StatusDot(color: Color) {
    Box(Modifier.size(10.dp).background(color, CircleShape))
}

/** „−” wartość „+” z etykietą nad nimi. */
@Composable
fun Stepper(label: String, value: String, onMinus: () -> Unit, onPlus: () -> Unit) {
    // The value text is not fixed width, so the plus button moves when the value's length changes.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Hint(label)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            NeutralButton("−", onMinus, Modifier.size(44.dp))
            Text(value, style = MaterialTheme.typography.titleMedium)
            NeutralButton("+", onPlus, Modifier.size(44.dp))
        }
    }
}

// --- Ekran Urlop i zastępstwo ---------------------------------------------

@Composable
fun VacationScreen(s: Settings, vm: MainViewModel) {
    // Each flag shows its date dialog, and the dialog's onDismiss resets it.
    var pickFrom by remember { mutableStateOf(false) }
    var pickTo by remember { mutableStateOf(false) }
    // Licznik zmian zastępcy: PersistedField zapamiętuje wartość i nie chwyciłby
    // sam nowego imienia z kontaktów. Zmiana klucza czyści jego stan, więc do
    // pola trafia wartość świeżo zapisana z książki, a nie ta sprzed wyboru.
    var contactVersion by remember { mutableStateOf(0) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A result without a data URI, such as a cancelled picker, returns early and writes nothing.
    val pickContact = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val uri = result.data?.data ?: return@rememberLauncherForActivityResult
        // The name and number writes are both started before waiting, so they run together; the
        // field reset waits for both.
        Forwarding.readContact(context, uri)?.let { (name, number) ->
            val writes = listOf(vm.set(Keys.substituteName, name), vm.set(Keys.substituteNumber, number))
            // Bumped only once both fields are saved, so the reset fields read the name and
            // number from the contact; a contact that reads as null changes nothing.
            scope.launch { writes.joinAll(); contactVersion++ }
        }
    }

    // The header sits outside ScreenColumn, so it stays fixed while the content below it scrolls.
    Column(Modifier.fillMaxSize()) {
        ScreenHeader(
            title = "Urlop i zastępstwo",
            subtitle = "Automat działa całą dobę"
        ) {
            // Switching here writes the flag that vacationActive checks first.
            DorbevanSwitch(s.vacationEnabled) { vm.set(Keys.vacationEnabled, it) }
        }

        ScreenColumn {
            // --- Daty -----------------------------------------------------
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                DateBox("Od", fmtDateLong(s.vacationFrom), Modifier.weight(1f)) { pickFrom = true }
                // A blank end date is shown as "do odwołania", matching vacationActive, which
                // treats a missing end as no limit.
                DateBox(
                    "Do (włącznie)",
                    if (s.vacationTo.isBlank()) "do odwołania" else fmtDateLong(s.vacationTo),
                    Modifier.weight(1f)
                ) { pickTo = true }
            }
            // Shown only while an end date exists, and always drawn unchecked. Ticking it stores
            // an empty end date, which hides the row on the next snapshot.
            if (s.vacationTo.isNotBlank()) {
                CheckRow("Do odwołania (bez daty końca)", false) { _ -> vm.set(Keys.vacationTo, "") }
            }

            // --- Kto zastępuje ---------------------------------------------
            DorbevanCard {
                SectionTitle("Zastępuje mnie")
                SecondaryButton("Wybierz z kontaktów", onClick = {
                    pickContact.launch(Forwarding.pickContactIntent())
                }, modifier = Modifier.fillMaxWidth())

                // Both fields share contactVersion, so a picked contact refreshes the name and the
                // number together. Typed edits leave the key unchanged.
                PersistedField(
                    s.substituteName, "Imię i nazwisko",
                    resetKey = contactVersion
                ) { vm.set(Keys.substituteName, it) }
                PersistedField(
                    s.substituteNumber, "Numer telefonu (np. +48 600 100 200)",
                    resetKey = contactVersion
                ) { vm.set(Keys.substituteNumber, it) }
            }

            // --- Przekierowanie połączeń ------------------------------------
            DorbevanCard {
                SectionTitle("Przekierowanie połączeń")
                // The mode is stored by its enum name and read back as s.forwardMode.
                Segment(
                    options = ForwardMode.entries,
                    selected = s.forwardMode,
                    label = { it.label },
                    onSelect = { vm.set(Keys.forwardMode, it.name) }
                )
                // The number is normalised once and used for the enable code, the length check and
                // the status text, so all three agree.
                val number = Forwarding.normalizeNumber(s.substituteNumber)
                // enableCode and disableCode can return null; the buttons then do nothing, because
                // their actions run only inside let.
                val on = Forwarding.enableCode(s.forwardMode, number)
                val off = Forwarding.disableCode(s.forwardMode)

                if (s.forwardMode == ForwardMode.OFF) {
                    Hint("Wybierz „Gdy nie odbieram” albo „Wszystkie”, a pojawi się przycisk włączenia przekierowania.")
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        StatusDot(if (s.forwardActive) DorbevanColors.Ok else DorbevanColors.Disabled)
                        Hint(
                            if (s.forwardActive) "Ostatnio włączono przekierowanie na ${number}"
                            else "Przekierowanie nie jest włączone"
                        )
                    }
                    // The length check is done on the normalised number, so fewer than six
                    // characters both shows this warning and disables the enable button.
                    if (number.length < 6) {
                        Text(
                            "Najpierw wybierz zastępcę albo wpisz jego numer.",
                            color = DorbevanColors.Brand,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // forwardActive is set as soon as the dialer is opened with the code. It
                    // records the last button pressed, not whether the operator accepted the code.
                    PrimaryButton("Włącz przekierowanie", enabled = number.length >= 6, modifier = Modifier.fillMaxWidth(), onClick = {
                        on?.let { Forwarding.dial(context, it); vm.set(Keys.forwardActive, true) }
                    })
                    // The disable button has no number check, because disableCode takes only the
                    // mode.
                    SecondaryButton("Wyłącz przekierowanie", modifier = Modifier.fillMaxWidth(), onClick = {
                        off?.let { Forwarding.dial(context, it); vm.set(Keys.forwardActive, false) }
                    })
                    Hint(
                        "Otworzy się aplikacja Telefon z wpisanym kodem – naciśnij zieloną słuchawkę, aby go wysłać do operatora. Działanie i koszty zależą od operatora. Połączeń WhatsApp nie da się przekierować."
                    )
                }
            }

            // --- Z kim rozmawiają -------------------------------------------
            DorbevanCard {
                // Each checkbox writes its own key straight away; no save step is needed.
                CheckRow("Podawaj kandydatom numer zastępcy", s.giveSubstituteNumber) {
                    vm.set(Keys.giveSubstituteNumber, it)
                }
                CheckRow("Pilne sprawy wysyłaj zastępcy SMS-em", s.urgentToSubstitute) {
                    vm.set(Keys.urgentToSubstitute, it)
                }
                CheckRow("Podsumowanie dla zastępcy o 17:00", s.summaryToSubstitute) {
                    vm.set(Keys.summaryToSubstitute, it)
                }
            }

            SectionTitle("Podgląd wiadomości do kandydata")
            DorbevanCard {
                // The preview is rendered from the current snapshot, so it changes as soon as the
                // name, number or dates are saved.
                Text(
                    TemplateEngine.render(s.vacationTemplate, s),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            Hint("Treść zmienisz w zakładce Ankieta → Urlop.")
        }
    }

    // The dialogs are declared outside the column; a dialog opens in its own window, so its
    // position in the tree does not affect layout.
    if (pickFrom) DatePickerSheet(s.vacationFrom, onDismiss = { pickFrom = false }) {
        vm.set(Keys.vacationFrom, it)
    }
    if (pickTo) DatePickerSheet(s.vacationTo, onDismiss = { pickTo = false }) {
        vm.set(Keys.vacationTo, it)
    }
}

@Composable
private fun DateBox(label: String, value: String, modifier: Modifier, onClick: () -> Unit) {
    // The label sits above a 48 dp white box, and the whole box is clickable.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Hint(label)
        Box(
            Modifier
                .fillMaxWidth()
                .height(48.dp)
                .background(Color.White, RoundedCornerShape(8.dp))
                .clickable(onClick = onClick)
                .padding(horizontal = 14.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            Text(value, style = MaterialTheme.typography.titleSmall)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DatePickerSheet(current: String, onDismiss: () -> Unit, onPick: (String) -> Unit) {
    // A blank or malformed stored date opens the picker on today.
    val seed = runCatching { LocalDate.parse(current) }.getOrNull() ?: LocalDate.now()
    // The picker works in UTC milliseconds, so the seed is the start of that day in UTC. The state
    // is created anew each time the dialog enters composition, so reopening reseeds it.
    val state = rememberDatePickerState(
        initialSelectedDateMillis = seed.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
    )
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                state.selectedDateMillis?.let {
                    // Converting back through UTC returns the same calendar day that was picked,
                    // whatever the device time zone. The result is stored as an ISO string.
                    onPick(
                        Instant.ofEpochMilli(it)
                            .atZone(ZoneOffset.UTC).toLocalDate().toString()
                    )
                }
                onDismiss()
            }, content = ComposableSingletonsScreens.okText)
        },
        dismissButton = { TextButton(onDismiss, content = ComposableSingletonsScreens.cancelText) }
    ) { DatePicker(state = state) }
}

// --- Ekran Ustawienia -------------------------------------------------------

/**
 * Karta do ręcznego sprawdzenia automatu: symuluje nieodebrane połączenie
 * albo SMS od kandydata z podanego numeru.
 */
@Composable
private fun TestCard(settings: Settings, vm: MainViewModel) {
    // phone and sms are saveable and survive recreation, e.g. rotation. result uses plain
    // remember, so the confirmation text is lost then.
    var phone by rememberSaveable { mutableStateOf("") }
    var sms by rememberSaveable { mutableStateOf("") }
    var result by remember { mutableStateOf("") }
    // Only digits are counted after normalisation, e.g. "600 100 200" gives 9 digits and enables
    // the buttons.
    val phoneOk = Forwarding.normalizeNumber(phone).filter { it.isDigit() }.length >= 9

    DorbevanCard {
        SectionTitle("Test automatu")
        // The warning depends on dryRun: outside test mode the simulated reply is really sent as
        // an SMS to the typed number.
        Hint(
            "Sprawdź działanie bez czekania na wieczór: aplikacja zachowa się tak, jakby była już po " +
                "godzinach pracy. " +
                if (settings.dryRun) "Teraz jest tryb testowy – SMS-y się nie wyślą, odpowiedzi zobaczysz w Karty → Dziennik."
                else "UWAGA: tryb testowy jest wyłączony – odpowiedź NAPRAWDĘ pójdzie SMS-em na podany numer."
        )

        SettingsField(phone, { phone = it }, "Numer „kandydata” (np. 600 100 200)")

        // A call is simulated with a null message body, since only an SMS carries text.
        PrimaryButton("Symuluj nieodebrane połączenie", modifier = Modifier.fillMaxWidth(), enabled = phoneOk, onClick = {
            vm.simulate(phone, null, Source.CALL)
            result = "Gotowe – zobacz Karty → Dziennik."
        })

        SettingsField(
            sms, { sms = it },
            "Treść SMS-a od kandydata (np. odpowiedź „2” albo „jutro o 10”)"
        )
        // The SMS button also needs non-blank text, so whitespace alone keeps it disabled.
        NeutralButton("Symuluj SMS od kandydata", modifier = Modifier.fillMaxWidth(), enabled = phoneOk && sms.isNotBlank(), onClick = {
            vm.simulate(phone, sms, Source.SMS)
            result = "Gotowe – zobacz Karty → Dziennik."
        })
        // The message appears after the first simulation and stays until the card is recreated;
        // the same text is shown for both kinds.
        if (result.isNotEmpty()) Hint(result)
        Hint("Aby przetestować ankietę: najpierw „połączenie”, potem po kolei „SMS” z odpowiedziami na kolejne pytania.")
    }
}

@Composable
fun SettingsScreen(s: Settings, vm: MainViewModel, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        // Fields save on every keystroke, so "Gotowe" only navigates back and has nothing to
        // commit.
        ScreenHeader("Ustawienia") {
            NeutralButton("Gotowe", onClick = onBack)
        }

        ScreenColumn {
            DorbevanCard {
                SectionTitle("Twoje dane (do szablonów)")
                // No resetKey here, so a value changed elsewhere while this screen is open is not
                // shown until the field is recreated.
                PersistedField(s.recruiterName, "Twoje imię") { vm.set(Keys.recruiterName, it) }
                PersistedField(s.companyName, "Nazwa firmy") { vm.set(Keys.companyName, it) }
            }

            DorbevanCard {
                SectionTitle("Wiadomości")
                CheckRow(
                    "Usuwaj polskie znaki (SMS mieści 160 znaków zamiast 70)",
                    s.stripDiacritics
                ) { vm.set(Keys.stripDiacritics, it) }
            }

            TestCard(s, vm)

            DorbevanCard {
                SectionTitle("Dane")
                Hint("Karty, dziennik i trwające ankiety są tylko w tym telefonie.")
                // clearData is passed as a function reference and runs on a single tap.
                SecondaryButton("Usuń wszystkie karty i dziennik", vm::clearData, Modifier.fillMaxWidth())
            }

            // The card's content comes from a shared composable lambda instead of an inline block.
            DorbevanCard(content = ComposableSingletonsScreens.aboutContent)
        }
    }
}
