/*
 * Checks TemplateEngine's pure helpers: placeholder filling, work-hours and return-date text, SMS
 * part counting and diacritic stripping.
 */
package pl.dorbevan.asystent

import org.junit.Assert.assertEquals
import org.junit.Test

class TemplateEngineTest {
    @Test fun renderFillsKnownVariablesWithFallbacks() {
        val s = Settings(recruiterName = "Anna", companyName = "", substituteNumber = "+48600700800")
        // Unknown placeholders stay as written, an empty companyName falls back to the default
        // name, and the extra map supplies {termin}.
        assertEquals(
            "Anna z Dorbevan, zastępca: +48600700800, termin jutro, {nieznana}",
            TemplateEngine.render("{imie} z {firma}, {zastepca_imie}: {zastepca_numer}, termin {termin}, {nieznana}", s, mapOf("termin" to "jutro"))
        )
        // Each unknown name is listed once, and known names are left out.
        assertEquals(listOf("nieznana"), TemplateEngine.unknownVariables("{imie} {nieznana} {nieznana}"))
    }

    @Test fun workHoursAndReturnDate() {
        assertEquals("pon–pt 8:00–16:00", TemplateEngine.workHoursText(Settings()))
        // Days are sorted and minutes are shown as H:MM: 450 becomes 7:30 and 905 becomes 15:05.
        assertEquals("pon, wt 7:30–15:05", TemplateEngine.workHoursText(Settings(workDays = setOf(2, 1), workStartMin = 450, workEndMin = 905)))
        // Monday–Friday is shown as a range, while two days or a set with gaps list each day.
        assertEquals("pon, śr, pt 8:00–16:00", TemplateEngine.workHoursText(Settings(workDays = setOf(1, 3, 5))))
        assertEquals("8:00–16:00", TemplateEngine.workHoursText(Settings(workDays = emptySet())))
        // The return date is the day after vacationTo, so a month's last day rolls into the next
        // month's first.
        assertEquals("1.09", TemplateEngine.returnDateText(Settings(vacationTo = "2026-08-31")))
        assertEquals("odwołania", TemplateEngine.returnDateText(Settings(vacationTo = "")))
    }

    @Test fun smsCountGsmAgainstUnicode() {
        assertEquals(160 to 1, TemplateEngine.smsCount("a".repeat(160)))
        // é belongs to the GSM alphabet, so 161 of them take two parts rather than Unicode
        // counting.
        assertEquals(161 to 2, TemplateEngine.smsCount("é".repeat(161)))
        // 307 characters need three parts, which fits 153 per part in a multipart message.
        assertEquals(307 to 3, TemplateEngine.smsCount("a".repeat(307)))
        assertEquals(70 to 1, TemplateEngine.smsCount("ą".repeat(70)))
        // ą forces Unicode: 70 fit one SMS, and 71 need two.
        assertEquals(71 to 2, TemplateEngine.smsCount("ą".repeat(71)))
        assertEquals(0 to 0, TemplateEngine.smsCount(""))
    }

    @Test fun stripDiacriticsHandlesL() {
        assertEquals("Lodz, zolc, Gesla", TemplateEngine.stripDiacritics("Łódź, żółć, Gęśla"))
    }
}
