/*
 * Drives the template editors through MainActivity. Each edit is saved to DataStore as it is
 * typed, previews render the template with the current settings, and restoring defaults must also
 * refresh what the editors show. Fields are found by index in screen order: on the survey screen
 * fields[0] is the welcome template, fields[1] the first question's text and fields[2] its
 * options.
 */
package pl.dorbevan.asystent

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TemplatesScreenTest {
    @get:Rule(order = 0) val appRule = AppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val fields get() = rule.onAllNodes(hasSetTextAction())

    private fun openSurvey() {
        rule.tap("Ankieta")
        rule.tap("Ankieta dla kandydata")
        // The header counts questions against the limit of five.
        rule.shows("2. Pytania do kandydata (4 z 5)")
    }

    @Test fun editorSavesAsYouTypeAndPreviewsWhatIsSent() {
        rule.tap("Ankieta")
        rule.shows("+ 4 pytań do kandydata")
        rule.tap("Wiadomość „Firma”")
        fields[0].performTextReplacement("Oddzwonię, {foo}")
        // The chip appends {imie} after the typed text.
        rule.tap("+ Twoje imię")
        rule.await { stored().companyTemplate == "Oddzwonię, {foo}{imie}" }
        // The preview fills {imie} with the default name and leaves the unknown {foo}. Its 24
        // characters fit one SMS.
        rule.shows("Oddzwonię, {foo}rekruter")
        rule.shows("24 znaków · 1 SMS")
        rule.shows("Nieznana zmienna: {foo} – usuń ją albo użyj przycisku z listy.")
        rule.tap("Przywróć domyślną treść")
        rule.await { stored().companyTemplate == Settings().companyTemplate }
        fields[0].assertTextContains(Settings().companyTemplate)
    }

    @Test fun questionCardsShowTheQuestionNowAtTheirPlace() {
        openSurvey()
        // Moving the first question down swaps the first two, and the editors follow the new
        // order.
        rule.tap("↓")
        fields[1].assertTextContains("Czego dotyczy sprawa?")
        fields[2].assertTextContains("Oferta pracy; Już pracuję przez Was!; Inne")
        fields[1].performTextInput("Pilne: ")
        rule.await { stored().questions[0].text == "Pilne: Czego dotyczy sprawa?" }
        assertEquals("W jakim języku rozmawiamy? / Which language?", stored().questions[1].text)
        // Deleting the now-first question leaves the language question in the first card and three
        // questions stored.
        rule.tap("✕")
        fields[1].assertTextContains("W jakim języku rozmawiamy? / Which language?")
        rule.await { stored().questions.size == 3 }
    }

    @Test fun restoredDefaultsReplaceWhatTheEditorsShow() {
        openSurvey()
        rule.tap("+ Dodaj pytanie")
        rule.shows("2. Pytania do kandydata (5 z 5)")
        fields[7].performTextInput("Skąd jesteś?")
        rule.await { stored().questions.size == 5 }
        rule.tap("Przywróć domyślną treść")
        rule.shows("2. Pytania do kandydata (4 z 5)")
        assertEquals(Settings().questions, stored().questions)
        // After the reset, an edit to the welcome template must not write back the question list
        // the editors held before.
        fields[0].performTextInput("Hej! ")
        rule.await { stored().welcomeTemplate.startsWith("Hej! Dzień dobry") }
        assertEquals(Settings().questions, stored().questions)
    }
}
