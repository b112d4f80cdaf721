/*
 * Sends real system broadcasts through the Robolectric application and checks that the SMS and
 * phone-state receivers reach the engine. The engine's work runs on other threads and is awaited
 * with eventually. afterHours stores an empty work-day set, and default settings stay in test
 * mode, so outgoing rows are logged as not sent. Log rows come back newest first, which is why
 * each destructuring takes the outgoing reply before the incoming row.
 */
package pl.dorbevan.asystent

import android.Manifest
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CallLog
import android.provider.Telephony
import android.telephony.TelephonyManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.Serializable
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The system's broadcasts reach the receivers, which hand them to the engine (after hours, test mode). */
@RunWith(AndroidJUnit4::class)
class ReceiversTest {
    @get:Rule val appRule = AppRule()

    /**
     * With no work days, no moment falls into work hours.
     */
    private fun afterHours() = runBlocking { SettingsRepository(app).setWorkDays(emptySet()) }

    /**
     * Each part becomes its own PDU in one broadcast, as a multipart message arrives. The 3gpp
     * format matches the PDUs that smsPdu builds.
     */
    private fun sms(vararg parts: Pair<String, String>) = app.sendBroadcast(
        Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", parts.map { (from, text) -> smsPdu(from, text) }.toTypedArray<Any>() as Serializable)
            .putExtra("format", "3gpp")
    )

    private fun phone(state: String, number: String? = null) = app.sendBroadcast(
        Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, state)
            .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number)
    )

    @Test fun smsStartsTheSurveyAndAnAnswerMovesItOn() {
        afterHours()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Two parts from one sender are joined into one incoming text.
        sms("+48600100200" to "Dzien dobry, ", "+48600100200" to "dzwonilem")
        val notes = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Waits until the notification is posted, which needs the permission granted above.
        eventually { notes.allNotifications.isNotEmpty() }
        val (out, inRow) = db.listLog()
        assertEquals("Dzien dobry, dzwonilem", inRow.text)
        assertEquals("IN", inRow.direction)
        assertTrue(out.text, out.text.endsWith("W jakim języku rozmawiamy? / Which language? 1 – polski, 2 – English"))
        assertEquals("TEST – nie wysłano", out.status)
        // A survey started but not finished leaves the card INCOMPLETE.
        assertEquals("INCOMPLETE", db.listCards(listOf("INCOMPLETE")).single().status)
        assertEquals("Ankieta: SMS od +48600100200", notes.allNotifications.single().extras.getString("android.title"))

        sms("+48600100200" to "1")
        // The answer adds one incoming and one outgoing row, four in all. The newest row is the
        // next question.
        eventually { db.listLog().size == 4 }
        assertEquals("Czego dotyczy sprawa? 1 – Oferta pracy, 2 – Już pracuję przez Was, 3 – Inne", db.listLog()[0].text)
    }

    @Test fun missedCallIsAnsweredAndAnsweredCallIsNot() {
        afterHours()
        // A ring followed by OFFHOOK is an answered call and produces nothing.
        phone(TelephonyManager.EXTRA_STATE_RINGING, "600 100 300")
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK)
        phone(TelephonyManager.EXTRA_STATE_IDLE)
        // A ring going straight to IDLE is a missed call and gets the survey.
        phone(TelephonyManager.EXTRA_STATE_RINGING, "600 100 200")
        phone(TelephonyManager.EXTRA_STATE_IDLE)
        eventually { db.listLog().size == 2 }
        // Gives any late reply to the answered call time to appear, so the size check below would
        // catch it.
        Thread.sleep(300)
        val (out, inRow) = db.listLog()
        assertEquals("+48600100200" to "[nieodebrane połączenie]", inRow.number to inRow.text)
        assertTrue(out.text.startsWith("Dzień dobry, tu rekruter z Acme."))
        assertEquals(2, db.listLog().size)
    }

    /** A ring without a number: the number comes from the call log's last missed call. */
    class CallLogProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(CallLog.Calls.NUMBER)).apply {
                // Returns the missed-call number only when the selection filters by TYPE and the
                // first argument is MISSED_TYPE. Any other query gets an empty cursor.
                if (s!!.contains(CallLog.Calls.TYPE) && a!![0] == CallLog.Calls.MISSED_TYPE.toString()) addRow(arrayOf("600100400"))
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test fun ringWithoutNumberFallsBackToTheCallLog() {
        afterHours()
        // Registers the stub under the call log authority, so the receiver's lookup reaches it.
        Robolectric.buildContentProvider(CallLogProvider::class.java).create(CallLog.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        // A ring with no number, read back through the call log because READ_CALL_LOG was granted.
        phone(TelephonyManager.EXTRA_STATE_RINGING)
        phone(TelephonyManager.EXTRA_STATE_IDLE)
        eventually { db.listLog().size == 2 }
        // The looked-up local number is normalized to +48 like any other.
        assertEquals("+48600100400", db.listLog()[1].number)
    }

    @Test fun notificationsNeedThePermissionAndOpenTheApp() {
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        Notifier.post(app, "Tytuł", "Treść")
        // Without POST_NOTIFICATIONS, posting shows nothing.
        assertTrue(nm.allNotifications.isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Notifier.post(app, "Tytuł", "Treść")
        val n = nm.allNotifications.single()
        assertEquals("auto", n.channelId)
        // The notification's content intent opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
    }
}
