/*
 * Turns a free-form Polish or English phrase into a task time, relative to a given now and the
 * user's Settings. parse normalizes the text and returns early for fixed relative phrases. It then
 * finds a day (relative word, weekday name or numeric date), then an hour by trying patterns from
 * most to least specific, falls back to a part-of-day range, chooses the date, and adds a warning
 * for off-hours or days off. The helpers read Settings.workDays as ISO day numbers and
 * workStartMin as minutes after midnight.
 */
package pl.dorbevan.asystent

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

object TimeParser {
    /**
     * Ordered Monday first, so index 0 matches ISO day 1.
     */
    val dayShort = listOf("pn", "wt", "śr", "czw", "pt", "sob", "niedz")
    /**
     * Keys have no diacritics because parse matches against stripped text, and values are ISO day
     * numbers, the same as DayOfWeek.value.
     */
    private val weekdays = mapOf(
        "poniedzialek" to 1, "poniedzialku" to 1, "pon" to 1, "monday" to 1, "mon" to 1,
        "wtorek" to 2, "wtorku" to 2, "wt" to 2, "tuesday" to 2, "tue" to 2, "tues" to 2,
        "sroda" to 3, "srode" to 3, "sr" to 3, "wednesday" to 3, "wed" to 3,
        "czwartek" to 4, "czwartku" to 4, "czw" to 4, "thursday" to 4, "thu" to 4, "thur" to 4, "thurs" to 4,
        "piatek" to 5, "piatku" to 5, "pt" to 5, "friday" to 5, "fri" to 5,
        "sobota" to 6, "sobote" to 6, "sob" to 6, "saturday" to 6, "sat" to 6,
        "niedziela" to 7, "niedziele" to 7, "niedz" to 7, "sunday" to 7, "sun" to 7,
    )

    private fun isWorkday(d: LocalDate, s: Settings) = d.dayOfWeek.value in s.workDays

    /**
     * Checks the seven days after from; if none is a workday, as with empty workDays, it returns
     * the next calendar day.
     */
    private fun nextWorkday(from: LocalDate, s: Settings): LocalDate {
        var d = from.plusDays(1)
        repeat(7) { if (isWorkday(d, s)) return d; d = d.plusDays(1) }
        return from.plusDays(1)
    }

    /**
     * With workStartMin 480, a workday at 07:30 gives 08:00 that day, while 08:00 or later gives
     * 08:00 on the next workday.
     */
    private fun nextWorkStart(now: LocalDateTime, s: Settings): LocalDateTime {
        val minutes = now.hour * 60 + now.minute
        val ref = if (isWorkday(now.toLocalDate(), s) && minutes < s.workStartMin) now.toLocalDate()
        else nextWorkday(now.toLocalDate(), s)
        return ref.atTime(s.workStartMin / 60, s.workStartMin % 60)
    }

    fun parse(input: String, now: LocalDateTime, s: Settings): ParsedTime? {
        // Stripping diacritics lets "środa" match the "sroda" key, and punctuation becomes spaces
        // so word boundaries still work.
        val norm = TemplateEngine.stripDiacritics(input.lowercase())
            .replace(Regex("[,;!?\"„”']"), " ")
            .replace(Regex("\\s+"), " ").trim()
        if (norm.isEmpty()) return null
        var dateRef = now.toLocalDate()

        // These phrases win over anything else in the text, so "za godzine o 10" still gives now
        // plus one hour, with seconds cleared.
        if (norm.contains(Regex("\\b(za godzine|in an hour|in 1 hour|in one hour)\\b")))
            return ParsedTime(now.plusHours(1).withSecond(0).withNano(0))
        if (norm.contains(Regex("\\b(za pol godziny|in half an hour|in 30 minutes|za 30 minut)\\b")))
            return ParsedTime(now.plusMinutes(30).withSecond(0).withNano(0))
        if (norm.contains(Regex("\\b(obojetnie|kiedykolwiek|anytime|any time|whenever|dowolnie)\\b")))
            return ParsedTime(nextWorkStart(now, s))

        var day: LocalDate? = null
        var relativeDay = false
        when {
            // "day after tomorrow" contains "tomorrow", so it must be tested first.
            norm.contains(Regex("\\b(pojutrze|day after tomorrow)\\b")) -> { day = dateRef.plusDays(2); relativeDay = true }
            norm.contains(Regex("\\b(jutro|jutra|tomorrow)\\b")) -> { day = dateRef.plusDays(1); relativeDay = true }
            norm.contains(Regex("\\b(dzis|dzisiaj|today)\\b")) -> { day = dateRef; relativeDay = true }
        }
        // A weekday is looked up only without a relative day, and the first word found in the map
        // wins.
        val weekday: Int? = if (day == null)
            Regex("[a-z]+").findAll(norm).mapNotNull { weekdays[it.value] }.firstOrNull()
        else null
        val hasDay = relativeDay || weekday != null
        var rest = norm

        // A numeric date is read only when no day word was found, so in "jutro 9.05" the 9.05 is
        // left to be read as a time.
        if (day == null && weekday == null) {
            val m = Regex("\\b(\\d{1,2})[./](\\d{1,2})(?:[./](\\d{2,4}))?\\b").find(rest)
            // A pair such as "9.05" that reads as an hour and leaves no other number is that
            // hour, not 9 May; "16.03 o 12" and "24.03" stay dates.
            val isHour = m != null && Regex("([01]?\\d|2[0-3])\\.\\d{2}").matches(m.value) &&
                !Regex("\\d").containsMatchIn(rest.replace(m.value, " "))
            if (m != null && !isHour) {
                val dd = m.groupValues[1].toInt(); val mm = m.groupValues[2].toInt()
                if (dd in 1..31 && mm in 1..12) {
                    // A two-digit year gets 2000 added; runCatching drops impossible dates such as
                    // 31.02 and leaves their text in place.
                    val yy = m.groupValues[3].takeIf { it.isNotEmpty() }?.toInt()?.let { if (it < 100) it + 2000 else it }
                    runCatching { LocalDate.of(yy ?: dateRef.year, mm, dd) }.getOrNull()?.let {
                        // A date without a year that has already passed this year rolls to next
                        // year, e.g. "5.01 o 10" on 10 January gives 5 January next year.
                        day = if (yy == null && it.isBefore(dateRef)) it.plusYears(1) else it
                        // Removing the date keeps its digits from being read as an hour.
                        rest = rest.replace(m.value, " ")
                    }
                }
            }
        }

        var hour: Int? = null; var min = 0; var ampm: String? = null; var fromWord = false
        // Hour patterns are tried in order (H:MM or H.MM with optional am/pm, then H am/pm, then a
        // number after a time word, then a lone number), and the first valid match wins.
        val full = Regex("\\b(\\d{1,2})[:.](\\d{2})\\s*(am|pm)?\\b").find(rest)
        if (full != null) {
            val h = full.groupValues[1].toInt(); val mi = full.groupValues[2].toInt()
            if (h <= 23 && mi <= 59) { hour = h; min = mi; ampm = full.groupValues[3].takeIf { it.isNotEmpty() } }
        }
        if (hour == null) {
            val ap = Regex("\\b(\\d{1,2})\\s*(am|pm)\\b").find(rest)
            if (ap != null) { val h = ap.groupValues[1].toInt(); if (h in 1..12) { hour = h; ampm = ap.groupValues[2] } }
        }
        if (hour == null) {
            val p = Regex("\\b(o|at|na|godz|godzine|godzina|okolo|about|around|po|after|od|from|przed|before)\\s+(\\d{1,2})\\b").find(rest)
            // After words such as "po" or "from", the hour is marked as a lower bound through
            // fromWord.
            if (p != null && p.groupValues[2].toInt() <= 23) { hour = p.groupValues[2].toInt(); fromWord = p.groupValues[1] in listOf("po", "after", "od", "from") }
        }
        if (hour == null) {
            val plain = Regex("\\b(\\d{1,2})\\b").findAll(rest).toList()
            // A lone number counts only if it is the only number left, so "3 4" yields no hour.
            if (plain.size == 1 && plain[0].groupValues[1].toInt() <= 23) hour = plain[0].groupValues[1].toInt()
        }
        // A pm hour below 12 gains 12, so "7pm" becomes 19, and "12am" becomes 0.
        hour = hour?.let {
            when {
                ampm == "pm" && it < 12 -> it + 12
                ampm == "am" && it == 12 -> 0
                // A bare hour from 1 to 7 without am/pm is read as afternoon, so "o 3" becomes
                // 15:00; 8 to 12 and an hour given with minutes, such as "06:30", stay as given.
                ampm == null && it in 1..7 && full == null -> it + 12
                else -> it
            }
        }
        var range: Pair<Int, Int>? = null
        if (hour == null) {
            // Part-of-day words apply only without an hour and give the ranges 12–16, 8–16's
            // earlier 8–12, and 16–20.
            if (norm.contains(Regex("\\b(po poludniu|afternoon)\\b"))) range = 12 to 16
            else if (norm.contains(Regex("\\b(rano|morning)\\b"))) range = 8 to 12
            else if (norm.contains(Regex("\\b(wieczorem|wieczor|evening)\\b"))) range = 16 to 20
        }

        // Nothing recognized means no result.
        if (hour == null && range == null && !hasDay && day == null) return null

        val timePart = hour?.let { LocalTime.of(it, min) }
        val nowTime = now.toLocalTime()

        var date = day ?: dateRef
        if (day == null) {
            if (weekday != null) {
                // Days ahead to the named weekday: on a Friday (5), "pn" (1) gives (1-5+7)%7 = 3,
                // which is Monday. The same weekday means today only if a stated time is still
                // ahead; otherwise it is a week later.
                val diff = (weekday - dateRef.dayOfWeek.value + 7) % 7
                date = when {
                    diff == 0 && timePart != null && timePart.isAfter(nowTime) -> dateRef
                    diff == 0 -> dateRef.plusDays(7)
                    else -> dateRef.plusDays(diff.toLong())
                }
            } else {
                // Without any day, the stated time or the range end decides: if it has passed, or
                // today is not a workday, the next workday is used.
                val refTime = timePart ?: range?.let { LocalTime.of(it.second % 24, 0) }
                date = if (!isWorkday(dateRef, s) || (refTime != null && !refTime.isAfter(nowTime)))
                    nextWorkday(dateRef, s) else dateRef
            }
        }

        var start: LocalDateTime
        var end: LocalDateTime? = null
        when {
            timePart != null -> start = date.atTime(timePart)
            range != null -> { start = date.atTime(range.first, 0); end = date.atTime(range.second, 0) }
            else -> start = date.atTime(s.workStartMin / 60, s.workStartMin % 60)
        }

        var warning: String? = null
        val sMin = start.hour * 60 + start.minute
        val exact = timePart != null || range != null
        // The off-hours warning needs a stated time or range; otherwise only a day off is flagged.
        if ((!isWorkday(date, s) || sMin < s.workStartMin || sMin >= s.workEndMin) && exact) warning = "Poza godzinami pracy"
        else if (!isWorkday(date, s)) warning = "Dzień wolny od pracy"

        return ParsedTime(start, end, fromWord, warning)
    }
}
