/*
 * Holds one reading of a time phrase (a start, an optional end or open-ended flag, and an optional
 * warning) and renders it as a short Polish label.
 */
package pl.dorbevan.asystent

import java.time.LocalDate
import java.time.LocalDateTime

/** Jedna interpretacja tekstu czasu. */
data class ParsedTime(
    val start: LocalDateTime,
    val end: LocalDateTime? = null,
    val openEnded: Boolean = false,
    /** ostrzeżenie przy niejasnym wpisie */
    val warning: String? = null,
) {
    fun label(today: LocalDate = LocalDate.now()): String {
        val d = start.toLocalDate()
        // The weekday index is dayOfWeek 1–7 minus one, so Monday reads element 0 of dayShort.
        val dayLabel = if (d == today) "dziś"
        else "${TimeParser.dayShort[d.dayOfWeek.value - 1]} ${d.dayOfMonth}.${"%02d".format(d.monthValue)}"
        // Example: 14:30–15:00 passes 870 and 900 minutes to fmtMinutes; "od " is prepended only
        // when end is null and openEnded is set.
        val range = buildString {
            append(TemplateEngine.fmtMinutes(start.hour * 60 + start.minute))
            if (end != null)
                append("–").append(TemplateEngine.fmtMinutes(end.hour * 60 + end.minute))
            else if (openEnded) insert(0, "od ")
        }
        return "$dayLabel, $range"
    }
}
