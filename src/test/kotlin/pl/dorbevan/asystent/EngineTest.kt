/*
 * Exercises Engine directly on the real Db at a fixed evening time. A stub MessageSender records
 * outgoing texts in sent, and a notify lambda records titles in notes. Each handle call builds a
 * fresh Engine from the given Settings, time and force flag, so conversation state carries between
 * calls only through the Db: sessions, cards and the log. A null text stands for a missed call and
 * any other text for an SMS. Senders are given in local form, and the assertions expect them
 * normalized to +48.
 */
package pl.dorbevan.asystent

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Engine's rules on the real Db, at a fixed time: Tuesday 10.03.2026, 20:00 (after hours). */
@RunWith(AndroidJUnit4::class)
class EngineTest {
    @get:Rule val appRule = AppRule()

    /**
     * An evening hour, so default Settings treat it as after hours and the automat replies.
     */
    private val now = LocalDateTime.of(2026, 3, 10, 20, 0)
    private val sent = mutableListOf<String>()
    private val notes = mutableListOf<String>()
    private val sender = object : MessageSender {
        // Returns "OK" as the send result and keeps the text for later assertions.
        override fun send(number: String, text: String) = "OK".also { sent += text }
    }

    private fun handle(text: String?, s: Settings = Settings(), at: LocalDateTime = now, from: String = "600 100 200", force: Boolean = false) =
        Engine(s, db, sender, at, force) { title, _ -> notes += title }
            .handle(from, text, if (text == null) Source.CALL else Source.SMS)

    private val welcome = "Dzień dobry, tu rekruter z Acme. Pracuję pon–pt 8:00–16:00. " +
        "Odpowiedz na kilka krótkich pytań, żebym oddzwoniła przygotowana."

    @Test fun surveyWalksThroughChoiceTimeAndText() {
        handle(null)
        assertEquals("$welcome W jakim języku rozmawiamy? / Which language? 1 – polski, 2 – English", sent.last())
        // A reply naming an option's text is accepted as that choice and is parsed as English.
        handle("English please")
        // A reply that matches no option gets the retry prompt and is not stored. The answers list
        // below has no entry for it.
        handle("cokolwiek")
        assertEquals("Przepraszam, nie rozumiem. Odpowiedz proszę cyfrą z listy.", sent.last())
        handle("2")
        // The relative time is resolved against the fixed now: "jutro o 10" on a Tuesday evening
        // becomes 10:00 the next day, a Wednesday.
        handle("jutro o 10")
        assertEquals("Jak masz na imię i nazwisko? (opcjonalnie)", sent.last())
        handle("Jan Kowalski")

        val card = db.listCards(listOf("NEW")).single()
        assertEquals(
            listOf("English please" to "English", "2" to "Już pracuję przez Was", "jutro o 10" to "śr 11.03, 10:00", "Jan Kowalski" to ""),
            card.answers.map { it.raw to it.parsed }
        )
        assertTrue(card.urgent)
        assertEquals("Jan Kowalski", card.name)
        assertEquals("Dziękuję! Zadzwonię śr 11.03, 10:00. rekruter, Acme", sent.last())
        // An urgent card's notification title is prefixed with PILNE.
        assertEquals("PILNE – Nowa karta: Jan Kowalski", notes.last())
        // Finishing the survey removes the number's session.
        assertNull(db.getSession("+48600100200"))
    }

    @Test fun yesNoSkipAndASecondBadAnswerMovesOn() {
        // Questions in the stored pipe format: a trailing ? on the type marks the question
        // optional.
        val s = Settings(
            surveyQuestionsText = "Prawo jazdy|YES_NO|Masz prawo jazdy?|\nUwagi|TEXT?|Uwagi?|\nTermin|TIME|Kiedy?|",
            confirmTemplate = "Dzięki, zadzwonię {termin}."
        )
        handle(null, s)
        assertTrue(sent.last().endsWith("Masz prawo jazdy? 1 – tak, 2 – nie"))
        handle("tak", s)
        // A lone dash skips the optional question and leaves an empty parsed answer.
        handle("-", s)
        assertEquals("Kiedy?", sent.last())
        // An unparseable time first gets a retry prompt.
        handle("nie wiem", s)
        assertEquals("Nie rozumiem terminu. Napisz np. „jutro o 10”.", sent.last())
        // A second bad time answer moves on, and {termin} falls back to the nearest-possible-term
        // wording.
        handle("nie wiem", s)
        assertEquals("Dzięki, zadzwonię w najbliższym możliwym terminie.", sent.last())
        // Only two answers are stored, the yes/no and the skipped one. The failed time answers add
        // none.
        assertEquals(listOf("Tak", ""), db.listCards(listOf("NEW")).single().answers.map { it.parsed })
    }

    @Test fun onlyReplyableNumbersAreLoggedAndOnlyAnActiveAutomatAnswers() {
        // Senders that are not full phone numbers are neither logged nor answered. Here that means
        // an alphanumeric name and a five-digit code.
        handle("promocja", from = "Orange")
        handle("hej", from = "12345")
        assertEquals(0, db.listLog().size)
        handle("hej", Settings(automatEnabled = false))
        // With the automat off, and for the substitute's own number, the event is still logged but
        // nothing is sent.
        handle(null, Settings(substituteNumber = "600 100 300"), from = "+48 600 100 300")
        assertEquals(listOf("+48600100300", "+48600100200"), db.listLog().map { it.number })
        assertEquals(emptyList<String>(), sent)
    }

    @Test fun stopOptsOutForThirtyDaysAndStopsTheSurvey() {
        handle(null)
        // A stop word inside a text with punctuation still opts the number out.
        handle("Przestań!")
        assertEquals("Rozumiem, nie będę więcej pisać automatycznie. rekruter, Acme", sent.last())
        assertEquals("STOPPED", db.listCards(listOf("STOPPED")).single().status)
        assertNull(db.getSession("+48600100200"))
        handle("stop")
        // While opted out nothing is sent, even for a call 20 days later. After 31 days a call
        // gets a reply again, raising the count from 2 to 3.
        handle(null, at = now.plusDays(20))
        assertEquals(2, sent.size)
        handle(null, at = now.plusDays(31))
        assertEquals(3, sent.size)
    }

    @Test fun companyAndCantTalkRepliesJoinTheCardAndComeOncePer12Hours() {
        // In company mode with diacritics stripped, the reply is the company template in plain
        // ASCII letters.
        val company = Settings(replyMode = ReplyMode.COMPANY, stripDiacritics = true)
        handle(null, company)
        assertEquals(
            "Dzien dobry, tu rekruter. Jestem juz po pracy, oddzwonie jutro po 8:00. Jesli to pilne, napisz prosze, w jakiej sprawie.",
            sent.last()
        )
        // An answer to the company reply is stored on a COMPANY card and notified.
        handle("Chodzi o fakturę", company, now.plusHours(1))
        assertEquals("Odpowiedź od +48600100200", notes.last())
        val card = db.listCards(listOf("NEW")).single()
        assertEquals("COMPANY" to listOf("Chodzi o fakturę"), card.kind to card.answers.map { it.raw })
        // A second call within 12 hours of the first reply sends nothing more.
        handle(null, company, now.plusHours(2))
        assertEquals(1, sent.size)
        // A day later the CANT_TALK mode replies, and the first NEW card listed has kind CANT.
        handle(null, Settings(replyMode = ReplyMode.CANT_TALK), now.plusDays(1))
        assertTrue(sent.last().startsWith("Nie mogę teraz rozmawiać."))
        assertEquals("CANT", db.listCards(listOf("NEW"))[0].kind)
    }

    @Test fun vacationWorkHoursAndSkipToday() {
        val workTime = now.withHour(10)
        val vacation = Settings(vacationEnabled = true, vacationTo = "2026-03-20", giveSubstituteNumber = false)
        // During vacation even a work-hours call gets the vacation reply. The return date shown is
        // the day after vacationTo, so 20 becomes 21.
        handle(null, vacation, workTime)
        assertEquals("Dzień dobry, tu rekruter z Acme. Jestem na urlopie do 21.03. Na pozostałe wiadomości odpowiem po powrocie.", sent.last())
        assertEquals("VACATION", db.listCards(listOf("NEW")).single().kind)

        // In work hours without vacation a call only notifies, and nothing is sent.
        handle(null, at = workTime, from = "600100201")
        assertEquals("W pracy: połączenie od +48600100201", notes.last())
        assertEquals(1, sent.size)
        // force makes the engine answer this work-hours call, which starts the survey.
        handle(null, at = workTime, from = "600100201", force = true)
        assertTrue(sent.last().startsWith(welcome))

        // skipDate set to today silences the automat, so the count stays at 2.
        handle(null, Settings(skipDate = LocalDate.now().toString()), from = "600100202")
        assertEquals(2, sent.size)
    }
}
