/*
 * Fills {name} placeholders in message templates with values derived from Settings plus caller
 * extras. Helpers format work hours and the return date, list placeholders outside the known set,
 * strip Polish diacritics, and estimate SMS length and part count.
 */
package pl.dorbevan.asystent

import java.text.Normalizer
import java.time.LocalDate
import java.time.format.DateTimeFormatter

object TemplateEngine {
    /**
     * termin and imie_kontaktu are accepted here, but render fills them only when they are passed
     * in extra.
     */
    val knownVariables = listOf("imie", "firma", "godziny_pracy", "start_pracy", "data_powrotu", "zastepca_imie", "zastepca_numer", "termin", "imie_kontaktu")
    private val dayNames = mapOf(1 to "pon", 2 to "wt", 3 to "śr", 4 to "czw", 5 to "pt", 6 to "sob", 7 to "niedz")
    /**
     * For example, 545 minutes gives 9:05.
     */
    fun fmtMinutes(min: Int) = "%d:%02d".format(min / 60, min % 60)

    fun workHoursText(s: Settings): String {
        val days = s.workDays.sorted()
        // Three or more consecutive days collapse to a range, so [1,2,3,4,5] gives pon–pt. Two
        // days or a gap, such as [1,3], are listed with commas.
        val d = if (days.isEmpty()) ""
            else if (days == (days.first()..days.last()).toList() && days.size > 2) "${dayNames[days.first()]}–${dayNames[days.last()]}"
            else days.joinToString(", ") { dayNames[it] ?: "" }
        return "$d ${fmtMinutes(s.workStartMin)}–${fmtMinutes(s.workEndMin)}".trim()
    }

    fun returnDateText(s: Settings): String {
        // An empty or unparsable vacationTo gives odwołania; otherwise the result is the day after
        // the last vacation day, as d.MM.
        val to = runCatching { LocalDate.parse(s.vacationTo) }.getOrNull() ?: return "odwołania"
        return to.plusDays(1).format(DateTimeFormatter.ofPattern("d.MM"))
    }

    fun render(template: String, s: Settings, extra: Map<String, String> = emptyMap()): String {
        val vars = mapOf(
            "imie" to s.recruiterName.ifBlank { "rekruter" },
            "firma" to s.companyName.ifBlank { "Dorbevan" },
            "godziny_pracy" to workHoursText(s),
            "start_pracy" to fmtMinutes(s.workStartMin),
            "data_powrotu" to returnDateText(s),
            "zastepca_imie" to s.substituteName.ifBlank { "zastępca" },
            "zastepca_numer" to s.substituteNumber.ifBlank { "[numer]" }
        ) + extra
        // extra is added last, so it overrides built-in values, and unmatched placeholders stay as
        // written.
        return Regex("""\{([a-z_]+)\}""").replace(template) { vars[it.groupValues[1]] ?: it.value }
    }

    fun unknownVariables(template: String): List<String> =
        Regex("""\{([a-z_]+)\}""").findAll(template).map { it.groupValues[1] }.filter { it !in knownVariables }.distinct().toList()

    /** Usuwa polskie znaki diakrytyczne (ł → l, pozostałe przez rozkład NFD i usunięcie znaków łączących). */
    fun stripDiacritics(text: String): String {
        val d = text.replace('ł', 'l').replace('Ł', 'L')
        return Normalizer.normalize(d, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "")
    }

    // znaki spoza ASCII dopuszczalne w alfabecie GSM
    private fun isGsm(s: String) = s.all { it.code < 0x80 || it in "£¥èéùìòÇØøÅåΔ_ΦΓΛΩΠΨΣΘΞÆæßÉ¤¡ÄÖÑÜ§¿äöñüà€" }

    /** Szacunek liczby części SMS (segmenty wieloczęściowe tną ciało 153/67 znaków). */
    fun smsCount(text: String): Pair<Int, Int> {
        val len = text.length
        if (len == 0) return 0 to 0
        // For example, 200 GSM characters give (200+152)/153 = 2 parts.
        val (single, multi) = if (isGsm(text)) 160 to 153 else 70 to 67
        val parts = if (len <= single) 1 else (len + multi - 1) / multi
        return len to parts
    }
}
