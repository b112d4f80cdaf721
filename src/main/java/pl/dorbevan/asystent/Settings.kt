package pl.dorbevan.asystent

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import java.time.LocalDate

internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * Parsowanie listy pytań z tekstu.
 * Linia: label|TYP|tresc|opcja1;opcja2 (TYP z "?" = pytanie opcjonalne). Linie bez treści są pomijane.
 */
fun parseQuestions(text: String): List<SurveyQuestion> = text.lines().mapNotNull { line ->
    val parts = line.split("|")
    // Lines with fewer than three fields or blank question text are dropped, so empty lines never
    // produce questions.
    if (parts.size < 3 || parts[2].isBlank()) return@mapNotNull null
    val rawType = parts[1].trim()
    val optional = rawType.endsWith("?")
    // An unknown type name falls back to TEXT instead of rejecting the line.
    val type = runCatching {
        SurveyQuestion.Type.valueOf(
            rawType.removeSuffix("?").uppercase()
        )
    }.getOrDefault(SurveyQuestion.Type.TEXT)
    // Options split on ";" with blanks removed, e.g. "tak; ;nie" gives [tak, nie].
    SurveyQuestion(
        label = parts[0].trim(),
        text = parts[2].trim(),
        type = type,
        options = parts.getOrNull(3).orEmpty().split(";").map { it.trim() }.filter { it.isNotEmpty() },
        optional = optional
    )
}

/**
 * Pipes in label and text become "/" and newlines in text become spaces, so each question stays
 * one parseable line.
 */
fun serializeQuestions(list: List<SurveyQuestion>): String =
    list.joinToString("\n") { q ->
        val t = q.type.name + if (q.optional) "?" else ""
        "${q.label.replace("|", "/")}|$t|${q.text.replace("|", "/").replace("\n", " ")}|${q.options.joinToString(";")}"
    }

/**
 * Wszystkie parametry zachowania w jednym miejscu. Placeholdery w domyślnych szablonach:
 * {imie} {firma} {godziny_pracy} {start_pracy} {data_powrotu} {zastepca_imie} {zastepca_numer} {termin}
 */
data class Settings(
    val automatEnabled: Boolean = true,
    val replyMode: ReplyMode = ReplyMode.CANDIDATE,

    val skipDate: String = "",                // "yyyy-MM-dd" – dzień pominięty

    val recruiterName: String = "",
    val companyName: String = "Acme",

    // Okno pracy: minuty od północy + dni tygodnia 1=pn ... 7=nd
    val workStartMin: Int = 8 * 60,
    val workEndMin: Int = 16 * 60,
    val workDays: Set<Int> = setOf(1, 2, 3, 4, 5),

    val excludeCompany: Boolean = true,
    val stripDiacritics: Boolean = false,

    // Tryb próbny – odpowiedzi nie są wysyłane.
    val dryRun: Boolean = true,

    // ---------- scenariusze telefoniczne ----------
    val vacationEnabled: Boolean = false,
    val vacationFrom: String = "",            // "yyyy-MM-dd"
    val vacationTo: String = "",              // "yyyy-MM-dd"
    val substituteName: String = "",
    val substituteNumber: String = "",        // numer zastępcy do przekierowania

    // Przekazywanie rozmów
    val forwardMode: ForwardMode = ForwardMode.OFF,
    val forwardActive: Boolean = false,

    // Komu co raportować
    val giveSubstituteNumber: Boolean = true,   // dzwoniącemu podawać numer zastępcy
    val urgentToSubstitute: Boolean = true,     // pilne → do zastępcy
    val summaryToSubstitute: Boolean = false,   // podsumowanie → do zastępcy zamiast Ciebie

    val welcomeTemplate: String = "Dzień dobry, tu {imie} z {firma}. Pracuję {godziny_pracy}. " +
        "Odpowiedz na kilka krótkich pytań, żebym oddzwoniła przygotowana.",

    // Jedno pytanie na linię: tytuł|typ|treść|opcje rozdzielone ';'
    val surveyQuestionsText: String =
        "Język rozmowy|CHOICE|W jakim języku rozmawiamy? / Which language?|polski;English\n" +
            "Czego dotyczy sprawa|CHOICE|Czego dotyczy sprawa?|Oferta pracy;Już pracuję przez Was!;Inne\n" +
            "Kiedy kontakt|TIME|Kiedy możemy się skontaktować? Np. „jutro o 10”|\n" +
            "Imię i nazwisko|TEXT?|Jak masz na imię i nazwisko? (opcjonalnie)|",

    val companyTemplate: String = "Dzień dobry, tu {imie}. Jestem już po pracy, oddzwonię jutro po {start_pracy}. " +
        "Jeśli to pilne, napisz proszę, w jakiej sprawie.",

    val cantTalkTemplate: String = "Nie mogę teraz rozmawiać. Napisz proszę, w jakiej sprawie dzwonisz – " +
        "odezwę się najszybciej, jak to możliwe.",

    val vacationTemplate: String = "Dzień dobry, tu {imie} z {firma}. Jestem na urlopie do {data_powrotu}. " +
        "W pilnych sprawach proszę dzwonić do {zastepca_imie}: {zastepca_numer}. " +
        "Na pozostałe wiadomości odpowiem po powrocie.",

    val confirmTemplate: String = "Dziękuję! Zadzwonię {termin}. {imie}, {firma}"
) {
    // Compares against LocalDate.toString(), which is ISO "yyyy-MM-dd", so skipDate must use
    // exactly that form; an empty or differently formatted value never matches. The date is read
    // from the system clock and default time zone on every access, so the result flips at local
    // midnight without any change to Settings.
    val skipToday: Boolean get() = skipDate == LocalDate.now().toString()
    // Reparsed from surveyQuestionsText on every access rather than stored, so copies made with
    // copy() always see questions matching their own text. Callers reading it repeatedly pay the
    // parse each time. Each line holds title|type|text|options, with options split on ';'. The
    // list is empty or incomplete if the text is malformed, depending on parseQuestions.
    val questions: List<SurveyQuestion> get() = parseQuestions(surveyQuestionsText)
}
