/*
 * Drives the vacation screen of MainActivity with Compose UI tests under Robolectric, checking
 * what the screen writes to stored settings and which intents it starts. One test sets vacation
 * dates, switches call forwarding on and off and taps three substitute options; the other feeds a
 * contact pick back to the activity and then edits the filled fields.
 */
package pl.dorbevan.asystent

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class VacationScreenTest {
    /**
     * Order 0 makes AppRule the outer rule, so its setup runs before the activity rule launches
     * MainActivity and its teardown runs after it.
     */
    @get:Rule(order = 0) val appRule = AppRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /** The contacts app's answer to a picked phone entry. */
    class ContactsProvider : ContentProvider() {
        override fun onCreate() = true
        // Ignores the URI and selection and always answers one row, filling the requested
        // projection columns in order with the name and then the raw number; the screen is
        // expected to turn "600 700 800" into "+48600700800".
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(p).apply { addRow(arrayOf("Anna Nowak", "600 700 800")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * Uri.decode restores characters such as # that are percent-encoded in the data URI of the
     * started intent.
     */
    private fun dial() = Uri.decode(startedIntent().data!!.schemeSpecificPart)

    @Test fun vacationDatesForwardingAndChoices() {
        rule.tap("Urlop")
        rule.toggle(0)
        rule.tap("wybierz")
        rule.tap("OK")
        rule.tap("do odwołania")
        rule.tap("OK")
        // Waits until an end date is stored, then expects the start date confirmed with the first
        // OK to be today.
        rule.await { stored().vacationTo.isNotEmpty() }
        assertEquals(listOf(true, LocalDate.now().toString()), listOf(stored().vacationEnabled, stored().vacationFrom))
        rule.tap("Do odwołania (bez daty końca)")
        rule.await { stored().vacationTo.isEmpty() }

        // The substitute number is stored first so that the forwarding code dialled next carries
        // it.
        store(Keys.substituteNumber, "+48600700800")
        rule.tap("Wszystkie")
        rule.tap("Włącz przekierowanie")
        assertEquals("**21*+48600700800#", dial())
        rule.shows("Ostatnio włączono przekierowanie na +48600700800")
        rule.tap("Wyłącz przekierowanie")
        assertEquals("##21#", dial())
        rule.shows("Przekierowanie nie jest włączone")

        rule.tap("Podawaj kandydatom numer zastępcy")
        rule.tap("Pilne sprawy wysyłaj zastępcy SMS-em")
        rule.tap("Podsumowanie dla zastępcy o 17:00")
        // Each of the three switches is tapped once; afterwards the first two are expected off and
        // the summary on.
        rule.await { stored().summaryToSubstitute }
        assertEquals(listOf(false, false), listOf(stored().giveSubstituteNumber, stored().urgentToSubstitute))
    }

    @Test fun pickedContactStaysInTheFieldsWhileEditing() {
        rule.tap("Urlop")
        // Registering under ContactsContract.AUTHORITY lets the screen's query for the picked
        // content URI reach ContactsProvider.
        Robolectric.buildContentProvider(ContactsProvider::class.java).create(ContactsContract.AUTHORITY)
        rule.tap("Wybierz z kontaktów")
        val pick = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(rule.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.android.contacts/data/1")))
        rule.shows("W pilnych sprawach proszę dzwonić do Anna Nowak: +48600700800.", substring = true)
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[1].assertTextEquals("Numer telefonu (np. +48 600 100 200)", "+48600700800")
        // Typing into the name field puts the text before the picked name, while the stored number
        // must stay unchanged.
        fields[0].performTextInput("Pani ")
        rule.await { stored().substituteName == "Pani Anna Nowak" }
        assertEquals("+48600700800", stored().substituteNumber)
    }
}
