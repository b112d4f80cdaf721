/*
 * Drives the start screen of MainActivity, then reads the saved Settings: mode switches and chips,
 * work-hour editing, skip-today, the vacation and forwarding rows, and the permissions banner.
 * toggle addresses switches by index in screen order: 0 turns the automat off, 1 ends test mode, 2
 * opens vacation and 3 flips forwarding. Forwarding switches start dialer intents with the codes
 * that Forwarding builds.
 */
package pl.dorbevan.asystent

import android.net.Uri
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class StartScreenTest {
    @get:Rule(order = 0) val appRule = AppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun switchesModeHoursAndSkipToday() {
        rule.shows("AutoResponder włączony")
        rule.toggle(0)
        rule.shows("Nic nie odpisuję.")
        rule.toggle(1)
        rule.shows("Wysyłam prawdziwe SMS-y")
        rule.tap("Firma")
        rule.tap("Zmień")
        // The first + raises the start time by 30 minutes: 8:00 becomes 8:30, stored as 8·60+30 =
        // 510 minutes.
        rule.onAllNodesWithText("+")[0].performScrollTo().performClick()
        rule.shows("pon–pt 8:30–16:00")
        // Adds Saturday, day 6, to the default Monday–Friday set.
        rule.tap("Sb")
        rule.tap("Pomiń dzisiaj (automat milczy do północy)")
        rule.shows("Cofnij „Pomiń dzisiaj”")
        with(stored()) {
            // Both switches were turned off, so automatEnabled and dryRun are false, and skipDate
            // is today's date.
            assertEquals(listOf(false, false, ReplyMode.COMPANY, 510, setOf(1, 2, 3, 4, 5, 6), LocalDate.now().toString()),
                listOf(automatEnabled, dryRun, replyMode, workStartMin, workDays, skipDate))
        }
    }

    @Test fun rowsLeadToTheirScreensAndTheDialer() {
        rule.shows("Ustaw daty i zastępcę")
        rule.toggle(2)
        rule.shows("Urlop i zastępstwo")
        // Stored directly; the start screen shows it once it is opened again.
        store(Keys.substituteNumber, "600 700 800")
        rule.tap("Start")
        rule.shows("Wyłączone · dotknij przełącznika, by przekierować na +48600700800")
        rule.toggle(3)
        // Enabling opens the dialer with the no-answer code for the substitute number, passed
        // through Uri.encode.
        assertEquals(Uri.parse("tel:" + Uri.encode("**61*+48600700800#")), startedIntent().data)
        rule.shows("Włączone na +48600700800 · wyłącz przełącznikiem")
        assertEquals(ForwardMode.NO_ANSWER, stored().forwardMode)
        store(Keys.substituteNumber, "")
        // Disabling works even with the number cleared: the disable code needs no number, and
        // forwardActive is cleared.
        rule.toggle(3)
        assertEquals(Uri.parse("tel:" + Uri.encode("##004#")), startedIntent().data)
        rule.await { !stored().forwardActive }
        rule.tap("Karty kandydatów")
        rule.shows("Do zrobienia · 0")
        rule.tap("Start")
        rule.onNodeWithContentDescription("Ustawienia").performClick()
        rule.shows("Test automatu")
    }

    @Test fun permissionsBannerAsksAndOpensTheAppSettings() {
        rule.tap("Otwórz ustawienia aplikacji", button = true)
        // The settings intent targets this app's package.
        assertEquals(ACTION_APPLICATION_DETAILS_SETTINGS to "package:pl.dorbevan.asystent", startedIntent().let { it.action to it.dataString })
        rule.tap("Nadaj zgody", button = true)
        val asked = shadowOf(rule.activity).lastRequestedPermission
        assertArrayEquals(Perms.all(), asked.requestedPermissions)
        shadowOf(app).grantPermissions(*Perms.all())
        // The result is delivered by hand with every entry 0, which is PERMISSION_GRANTED, so the
        // banner can disappear.
        rule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        rule.await { rule.onAllNodesWithText("Brakuje zgód – automat jeszcze nie działa").fetchSemanticsNodes().isEmpty() }
    }
}
