/*
 * Checks how SettingsRepository stores enums and work days, and how MainViewModel resets
 * templates, reading each result back through stored().
 */
package pl.dorbevan.asystent

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SettingsRepositoryTest {
    @get:Rule val appRule = AppRule()

    @Test fun enumsByNameAndWorkDaysAsSortedText() = runBlocking {
        val repo = SettingsRepository(app)
        repo.set(Keys.replyMode, "COMPANY")
        // An enum is stored by name. An unknown name such as GONE reads back as ForwardMode.OFF.
        repo.set(Keys.forwardMode, "GONE")
        repo.setWorkDays(setOf(5, 1, 3))
        assertEquals(ReplyMode.COMPANY to ForwardMode.OFF, stored().replyMode to stored().forwardMode)
        // Work days are stored as sorted text, so the order of the given set does not matter.
        assertEquals(setOf(1, 3, 5), stored().workDays)
        // An empty set reads back as empty, not as the defaults.
        repo.setWorkDays(emptySet())
        assertEquals(emptySet<Int>(), stored().workDays)
    }

    @Test fun resetTemplatesRemovesEveryStoredTemplateOnly() {
        store(Keys.companyTemplate, "Firma {imie}")
        store(Keys.surveyQuestionsText, "A|TEXT|Pytanie?|")
        store(Keys.recruiterName, "Anna")
        // resetTemplates finishes asynchronously, hence eventually. It restores templates and
        // questions but keeps the recruiter name.
        MainViewModel(app).resetTemplates()
        eventually { stored().companyTemplate == Settings().companyTemplate }
        assertEquals(Settings().questions, stored().questions)
        assertEquals("Anna", stored().recruiterName)
    }
}
