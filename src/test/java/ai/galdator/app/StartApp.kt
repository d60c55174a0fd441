package ai.galdator.app

import ai.galdator.chat.ChatDatabase
import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The launcher (scripts/start.sh): starts the app once with the intent the properties name, keeps
 * its files in `start.home` between starts, and saves what it shows to `start.shot`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h852dp-xhdpi")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val home = File(System.getProperty("start.home", "target/start-home"))
        val data = AppStart.app.dataDir
        if (home.isDirectory) home.copyRecursively(data, overwrite = true)
        AppStart.prepare()
        val intent = System.getProperty("start.openThread")?.let(AppStart::openThread)
            ?: System.getProperty("start.sendText")?.let(AppStart::sendText)
            ?: System.getProperty("start.send")?.let { AppStart.ofFile(Intent.ACTION_SEND, File(it)) }
            ?: System.getProperty("start.view")?.let { AppStart.ofFile(Intent.ACTION_VIEW, File(it)) }
            ?: AppStart.launcher()
        AppStart.launch(rule, intent).use {
            AppStart.screenshot(rule, File(System.getProperty("start.shot", "target/screenshots/start.png")))
        }
        home.deleteRecursively()
        data.copyRecursively(home, overwrite = true)
        // The JVM keeps ChatDatabase's one instance for the tests that may follow: leave it empty.
        AppStart.emptyStore()
    }
}
