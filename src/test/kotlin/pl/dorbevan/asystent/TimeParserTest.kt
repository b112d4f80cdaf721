/*
 * Checks TimeParser.parse on Polish and English time phrases against one fixed moment and default
 * Settings, comparing each result as a single string. Phrases that name a time already past at
 * 20:00 roll to a later day, and the expected strings show where a warning is added.
 */
package pl.dorbevan.asystent

import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Tuesday 10.03.2026, 20:00; work Mon–Fri 8:00–16:00. */
class TimeParserTest {
    private val now = LocalDateTime.of(2026, 3, 10, 20, 0)
    private val s = Settings()

    /**
     * Joins start, end when present, the marker "od" when the result is open-ended, and any
     * warning with spaces, so "po 14" gives "2026-03-11T14:00 od"; a null parse stays null.
     */
    private fun p(text: String): String? = TimeParser.parse(text, now, s)?.let {
        listOfNotNull(it.start.toString(), it.end?.toString(), "od".takeIf { _ -> it.openEnded }, it.warning).joinToString(" ")
    }

    @Test fun relativeDaysAndFixedOffsets() {
        assertEquals("2026-03-11T10:00", p("Jutro o 10"))
        assertEquals("2026-03-12T08:00 2026-03-12T12:00", p("pojutrze rano"))
        assertEquals("2026-03-10T21:00", p("za godzinę"))
        assertEquals("2026-03-11T08:00", p("obojętnie"))
        assertNull(p("nie wiem"))
        assertNull(p("  "))
    }

    @Test fun weekdaysAndDates() {
        assertEquals("2026-03-13T09:00", p("w piątek o 9"))
        // Today's 21:00 is still ahead of 20:00, so it stays on the 10th but falls outside working
        // hours, whereas a bare "wtorek" below moves a week on.
        assertEquals("2026-03-10T21:00 Poza godzinami pracy", p("wtorek o 21"))
        assertEquals("2026-03-17T08:00", p("wtorek"))
        assertEquals("2026-03-14T08:00 Dzień wolny od pracy", p("sobota"))
        assertEquals("2026-03-16T12:00", p("16.03 o 12"))
        // 5 January is already past in 2026, so the one in 2027 is expected.
        assertEquals("2027-01-05T10:00", p("5.01 o 10"))
        assertEquals("2026-03-11T09:05", p("o 9.05"))
        assertEquals("2026-03-24T08:00", p("24.03"))
        assertEquals("2027-03-22T08:00", p("22/03/27"))
    }

    @Test fun hoursWithWordsAndAmPm() {
        assertEquals("2026-03-11T15:00", p("o 3"))
        assertEquals("2026-03-11T14:00 od", p("po 14"))
        assertEquals("2026-03-11T19:00 Poza godzinami pracy", p("7pm"))
        assertEquals("2026-03-11T00:00 Poza godzinami pracy", p("12am"))
        assertEquals("2026-03-11T10:30", p("10:30"))
        assertEquals("2026-03-11T06:30 Poza godzinami pracy", p("06:30"))
        assertEquals("2026-03-11T09:00", p("about 9"))
    }

    @Test fun partsOfTheDayMoveToTheNextWorkdayOnceOver() {
        assertEquals("2026-03-11T08:00 2026-03-11T12:00", p("rano"))
        assertEquals("2026-03-11T12:00 2026-03-11T16:00", p("po południu"))
        assertEquals("2026-03-11T16:00 2026-03-11T20:00 Poza godzinami pracy", p("wieczorem"))
    }
}
