/*
 * Checks, without Android, the pipe-separated storage format of survey questions and Forwarding's
 * number normalization and call-forwarding codes.
 */
package pl.dorbevan.asystent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The stored question format and the operator's forwarding codes. */
class FormatsTest {
    @Test fun questionsSurviveARoundTrip() {
        val qs = listOf(
            SurveyQuestion("Język", "Który? a|b", SurveyQuestion.Type.CHOICE, listOf("polski", "English!")),
            SurveyQuestion("Uwagi", "Coś\njeszcze?", SurveyQuestion.Type.TEXT, optional = true),
        )
        // Serialization replaces characters that would break the format. A | in the text becomes
        // /, a newline becomes a space, options are joined by ;, and an optional TEXT is written
        // as TEXT?.
        val text = serializeQuestions(qs)
        assertEquals("Język|CHOICE|Który? a/b|polski;English!\nUwagi|TEXT?|Coś jeszcze?|", text)
        // Parsing returns the sanitized text, so the round trip matches only after the same
        // replacements.
        assertEquals(listOf(qs[0].copy(text = "Który? a/b"), qs[1].copy(text = "Coś jeszcze?")), parseQuestions(text))
        // An unknown type falls back to TEXT and blank options are dropped. Empty lines, lines
        // with blank question text and lines without fields are skipped.
        assertEquals(
            listOf(SurveyQuestion("A", "Kiedy?", SurveyQuestion.Type.TEXT, listOf("x", "y"))),
            parseQuestions("A|dziwny|Kiedy?|x; ;y\n\nB|TEXT| |\nbez pól")
        )
        // Type names match regardless of case once the trailing ? is read off.
        assertEquals(SurveyQuestion.Type.TIME, parseQuestions("K|time?|Kiedy?|").single().type)
    }

    @Test fun numbersAndForwardingCodes() {
        // A nine-digit local number gets +48, and a 00 prefix becomes +. A short number keeps only
        // its digits.
        assertEquals("+48600100200", Forwarding.normalizeNumber("600 100 200"))
        assertEquals("+48600100200", Forwarding.normalizeNumber("+48 600-100-200"))
        assertEquals("+4930123456", Forwarding.normalizeNumber("0049 30 123456"))
        assertEquals("12345", Forwarding.normalizeNumber("tel. 12345"))
        assertEquals("**61*+48600100200#", Forwarding.enableCode(ForwardMode.NO_ANSWER, "+48600100200"))
        assertEquals("**21*+48600100200#", Forwarding.enableCode(ForwardMode.ALL, "+48600100200"))
        assertEquals("##004#", Forwarding.disableCode(ForwardMode.NO_ANSWER))
        assertEquals("##21#", Forwarding.disableCode(ForwardMode.ALL))
        // OFF has no codes, so both functions return null.
        assertNull(Forwarding.enableCode(ForwardMode.OFF, "+48600100200"))
        assertNull(Forwarding.disableCode(ForwardMode.OFF))
    }
}
