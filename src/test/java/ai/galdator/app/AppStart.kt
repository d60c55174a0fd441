package ai.galdator.app

import ai.galdator.app.imaging.ImageDecodeService
import ai.galdator.chat.ChatDatabase
import ai.galdator.stubs.keystore.AndroidKeyStoreStandIn
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric, its host here: what the host must provide before
 * [MainActivity] is built, the intents the system hands it, and the picture of what it shows.
 */
object AppStart {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * The keystore stand-in, and the image decode service for [IsolatedImageDecoder]'s bind. FileProvider
     * keeps the roots it read once per process, while Robolectric gives each test its own data folder:
     * they are read again.
     */
    fun prepare() {
        AndroidKeyStoreStandIn.install()
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        val bind = Intent(app, ImageDecodeService::class.java)
        val service = Robolectric.buildService(ImageDecodeService::class.java, bind).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            bind, ComponentName(app, ImageDecodeService::class.java), service.onBind(bind),
        )
    }

    /** The JVM keeps [ChatDatabase]'s one instance from test to test: each test starts and leaves it empty. */
    fun emptyStore() = runBlocking(Dispatchers.IO) { ChatDatabase.get(app).clearAllTables() }

    fun launcher(): Intent = Intent(Intent.ACTION_MAIN).setClass(app, MainActivity::class.java)

    fun openThread(id: String): Intent = launcher().putExtra("open_thread", id)

    fun sendText(text: String): Intent =
        Intent(Intent.ACTION_SEND).setClass(app, MainActivity::class.java).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

    /** A VIEW or SEND of [file], served as another app's content uri. */
    fun ofFile(action: String, file: File): Intent {
        val uri = Uri.parse("content://ai.galdator.start.files/${Uri.encode(file.name)}")
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        val type = when (file.extension.lowercase()) {
            "json" -> "application/json"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            else -> "text/plain"
        }
        val intent = Intent(action).setClass(app, MainActivity::class.java)
        return if (action == Intent.ACTION_SEND) intent.setType(type).putExtra(Intent.EXTRA_STREAM, uri)
        else intent.setDataAndType(uri, type)
    }

    /** Builds MainActivity for [intent] and lets it settle: its store and background reads answer, the UI catches up. */
    fun launch(rule: ComposeTestRule, intent: Intent): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent).also {
            repeat(20) {
                Thread.sleep(50)
                rule.waitForIdle()
            }
        }

    /** The state the started app keeps. */
    val state: AppState get() = (app as GaldatorApplication).state!!

    /** Saves what the app shows as a PNG. */
    fun screenshot(rule: ComposeTestRule, out: File) {
        val bitmap = rule.onAllNodes(isRoot()).onFirst().captureToImage().asAndroidBitmap()
        out.parentFile.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath} ${bitmap.width}x${bitmap.height}")
    }
}
