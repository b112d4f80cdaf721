/*
 * Drives the settings screen. Typed fields are saved to DataStore, and the test card simulates a
 * missed call and an SMS reply through the engine, checked in the Db log. Text fields are found by
 * index in screen order, so adding or moving a field shifts fields[0], [2] and [3].
 */
package pl.dorbevan.asystent

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SettingsScreenTest {
    @get:Rule(order = 0) val appRule = AppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Queried again on each use, since the nodes change as the screen recomposes.
     */
    private val fields get() = rule.onAllNodes(hasSetTextAction())

    @Test fun testCardSimulatesACallThenAnAnswer() {
        rule.onNodeWithContentDescription("Ustawienia").performClick()
        rule.shows("O aplikacji")
        fields[0].performTextInput("Anna")
        // Stripping is turned on, so the simulated welcome below comes without diacritics.
        rule.tap("Usuwaj polskie znaki (SMS mieści 160 znaków zamiast 70)")
        rule.await { stored().recruiterName == "Anna" && stored().stripDiacritics }

        // An incomplete number keeps both simulate buttons disabled.
        fields[2].performTextInput("600 100")
        rule.onNodeWithText("Symuluj nieodebrane połączenie").assertIsNotEnabled()
        fields[2].performTextReplacement("600 100 200")
        // With a full number, the SMS button stays disabled until an answer text is typed.
        rule.onNodeWithText("Symuluj SMS od kandydata").assertIsNotEnabled()
        rule.tap("Symuluj nieodebrane połączenie")
        rule.await { db.listLog().size == 2 }
        assertEquals("[nieodebrane połączenie]", db.listLog()[1].text)
        // The newest row is first: the reply carries the typed name and no Polish letters.
        assertTrue(db.listLog()[0].text.startsWith("Dzien dobry, tu Anna z Acme."))
        assertEquals("INCOMPLETE", db.listCards(listOf("INCOMPLETE")).single().status)
        fields[3].performTextInput("2")
        rule.onNodeWithText("Symuluj SMS od kandydata").assertIsEnabled()
        rule.tap("Symuluj SMS od kandydata")
        rule.await { db.listLog().size == 4 }
        assertTrue(db.listLog()[0].text.startsWith("Czego dotyczy sprawa?"))

        rule.tap("Usuń wszystkie karty i dziennik")
        // Clearing removes the log and the cards.
        rule.await { db.listLog().isEmpty() && db.countCards(listOf("INCOMPLETE")) == 0 }
        rule.tap("Gotowe", button = true)
        rule.shows("AutoResponder włączony")
    }
}
