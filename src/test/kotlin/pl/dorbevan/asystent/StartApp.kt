package pl.dorbevan.asystent

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (README): Robolectric stands in for the phone, the launcher intent starts
 * MainActivity, and what the first screen shows is printed and saved to target/start.png.
 * Its name does not end in Test, so `mvn test` leaves it out; run it with -Dtest=StartApp.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        // The launcher intent comes from the manifest. "!!" fails if no activity is declared as
        // launcher.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // There is no AppRule here, so this shows whatever default state the app starts in.
        val scenario = ActivityScenario.launch<MainActivity>(launcher)
        rule.shows("AutoResponder włączony")
        println("== ${launcher.component!!.className}: the first screen ==")
        // The unmerged tree lists each text and content description separately, rather than merged
        // into parent nodes.
        rule.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { n ->
                n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
            }
            .forEach(::println)
        // Drawing needs NATIVE graphics mode. runCatching lets the run finish where rendering is
        // not available.
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val png = File("target/start.png")
            runCatching {
                // The size follows the qualifiers: 411×891 dp at xhdpi.
                val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bmp))
                png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }.onSuccess { println("== screenshot: ${png.absolutePath}") }
                .onFailure { println("== no screenshot on this machine: $it") }
        }
    }
}
