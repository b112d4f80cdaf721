package pl.dorbevan.asystent

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.datastore.preferences.core.Preferences
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Clears what outlives one test's Application in Robolectric's shared class loader: Db.instance,
 * the DataStore cached by the preferencesDataStore delegate, and the view model factory singleton.
 */
class AppRule : ExternalResource() {
    /**
     * Cleared both before and after, so no test sees another's Db, DataStore or view model
     * factory.
     */
    override fun before() = reset()
    override fun after() = reset()

    private fun reset() {
        Db::class.java.getDeclaredField("instance").apply { isAccessible = true }.let {
            (it.get(null) as Db?)?.close()
            it.set(null, null)
        }
        // The top-level preferencesDataStore delegate caches its DataStore in INSTANCE. Clearing
        // it makes the next access build one for the new Application.
        val delegate = Class.forName("pl.dorbevan.asystent.SettingsKt").getDeclaredField("dataStore\$delegate")
            .apply { isAccessible = true }.get(null)
        // DataStore refuses a second instance on a file still listed in activeFiles, so the list
        // is emptied too.
        delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
        (Class.forName("androidx.datastore.core.FileStorage").getDeclaredField("activeFiles")
            .apply { isAccessible = true }.get(null) as MutableSet<*>).clear()
        // The factory singleton holds the previous Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}

val app: Application get() = ApplicationProvider.getApplicationContext()
val db: Db get() = Db.get(app)

/**
 * Reads only the first emission, i.e. the settings as currently stored.
 */
fun stored(): Settings = runBlocking { SettingsRepository(app).settings.first() }

fun <T> store(key: Preferences.Key<T>, value: T) = runBlocking { SettingsRepository(app).set(key, value) }

/** Polls [check] while running the main looper, for work that the app does on other threads. */
fun eventually(timeoutMs: Long = 10_000, check: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Runs the work posted to the main thread before each check, otherwise its results never
        // land.
        shadowOf(Looper.getMainLooper()).idle()
        if (check()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
        Thread.sleep(20)
    }
}

/** A GSM SMS-DELIVER PDU (no SMSC, international sender, 7-bit text) as a phone receives it. */
fun smsPdu(from: String, text: String): ByteArray {
    val out = ByteArrayOutputStream()
    val digits = from.removePrefix("+")
    // The address length counts digits, not bytes. Digits are packed two per byte, low nibble
    // first, and an odd count is padded with F: "4860" gives 0x84, 0x06.
    out.write(byteArrayOf(0x00, 0x04, digits.length.toByte(), 0x91.toByte()))
    (digits + "F").chunked(2).filter { it.length == 2 }
        .forEach { out.write((it[1].digitToIntOrNull() ?: 0xF) shl 4 or it[0].digitToInt()) }
    // The last byte is the text length in characters, not in bytes.
    out.write(byteArrayOf(0x00, 0x00, 0x62, 0x30, 0x31, 0x21, 0x43, 0x00, 0x00, text.length.toByte()))
    var acc = 0
    var bits = 0
    // Each character's 7 bits are appended low bits first. "hi" packs into 0xE8, 0x34. The code is
    // taken as is, which matches the GSM alphabet for letters, digits and space.
    for (c in text) {
        acc = acc or (c.code shl bits)
        bits += 7
        while (bits >= 8) { out.write(acc and 0xFF); acc = acc ushr 8; bits -= 8 }
    }
    // Flushes the bits left over after the last full byte.
    if (bits > 0) out.write(acc)
    return out.toByteArray()
}

/** Waits for [check], running the main looper, where DataStore edits and flows land. */
fun ComposeTestRule.await(check: () -> Boolean) =
    waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); check() }

fun ComposeTestRule.shows(text: String, substring: Boolean = false) =
    await { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Taps the first node with [text]; with [button], the first that is a button (some texts stand twice). */
fun ComposeTestRule.tap(text: String, button: Boolean = false) {
    // Waits until the text is on screen, since nodes[0] would fail on an empty list.
    shows(text)
    val nodes = if (button) onAllNodes(hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))
    else onAllNodesWithText(text)
    // Scrolls the node into view first; a click on a node off screen may not land.
    nodes[0].scrollAndClick()
}

/** The bottom bar, headers and dialogs have nothing to scroll. */
private fun SemanticsNodeInteraction.scrollAndClick() = apply { runCatching { performScrollTo() } }.performClick()

/** Taps the [i]-th switch or check box of the screen. */
fun ComposeTestRule.toggle(i: Int) = onAllNodes(isToggleable())[i].scrollAndClick()

/**
 * Each call takes one started activity off the queue, so it reads the activity started by the
 * preceding tap.
 */
fun startedIntent(): Intent = shadowOf(app).nextStartedActivity
