package pl.dorbevan.asystent

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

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
