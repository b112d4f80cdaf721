/*
 * Checks the cards screen end to end against the real Db. It seeds two cards and two log rows,
 * then drives MainActivity and asserts what is shown, which intents start, and how marking a card
 * done or deleting it moves it between lists. AppRule has order 0 and the compose rule order 1, so
 * the activity starts with a fresh Db and DataStore.
 */
package pl.dorbevan.asystent

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CardsScreenTest {
    @get:Rule(order = 0) val appRule = AppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Waits until no node carries the text, because the list drops a card only after the change
     * lands.
     */
    private fun gone(text: String) = rule.await { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test fun cardsAreCalledTextedDoneAndDeletedAtOnce() {
        val at = LocalDateTime.of(2026, 3, 11, 10, 0)
        val id = db.insertCard("+48600100200", "SMS", "CANDIDATE", "NEW", "", 1L)
        // The first card is edited after insertion to add a name, urgency, a parsed answer and a
        // call time. The millis are computed in the system zone, so the screen's "Zadzwoń:" line
        // reads back the same local time.
        db.updateCard(db.getCard(id)!!.copy(
            name = "Jan Kowalski", urgent = true, answers = listOf(Answer("Kiedy kontakt", "jutro o 10", "śr 11.03, 10:00")),
            scheduled = at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        ))
        db.insertCard("+48600100300", "połączenie", "COMPANY", "INCOMPLETE", "", 2L)
        db.log("+48600100200", "IN", "pierwsza", "", 1L)
        db.log("+48600100200", "OUT", "druga", "TEST – nie wysłano", 2L)

        rule.tap("Karty")
        // Both cards count toward the to-do header, including the one inserted as INCOMPLETE.
        rule.shows("Do zrobienia · 2")
        rule.shows("Zadzwoń: śr 11.03, 10:00")
        rule.shows("jutro o 10  →  śr 11.03, 10:00")
        rule.shows("PILNE")
        rule.tap("Zadzwoń", button = true)
        // The + of the stored number is percent-encoded in the dial URI, which gives %2B.
        assertEquals(Intent.ACTION_DIAL to "tel:%2B48600100200", startedIntent().let { it.action to it.dataString })
        rule.tap("Napisz SMS")
        assertEquals(Intent.ACTION_SENDTO to "smsto:%2B48600100200", startedIntent().let { it.action to it.dataString })

        // The same text also labels the list switch tapped below, so the button is picked
        // explicitly.
        rule.tap("Załatwione", button = true)
        gone("Jan Kowalski")
        assertEquals("DONE", db.getCard(id)!!.status)
        rule.tap("Usuń")
        gone("+48600100300")
        rule.tap("Załatwione")
        rule.shows("Jan Kowalski")

        rule.tap("Dziennik")
        rule.shows("druga")
        val top = { text: String -> rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top }
        // Log rows are expected newest first: the OUT row logged at time 2 sits above the IN row
        // at time 1.
        assertTrue(top("druga") < top("pierwsza"))
    }
}
