package ai.galdator.app.imaging

import ai.galdator.app.AppStart
import ai.galdator.app.ChatViewModel
import ai.galdator.app.MainActivity
import ai.galdator.chat.AttachmentFiles
import ai.galdator.chat.ChatDatabase
import ai.galdator.chat.ChatRepository
import ai.galdator.chat.ThreadEntity
import ai.galdator.providers.ModelCapabilities
import ai.galdator.providers.Provider
import ai.galdator.stubs.Role
import ai.galdator.stubs.Settings
import ai.galdator.stubs.StandInServers
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** J14, J15, J16, J25: images into a chat (picked, pasted, taken, shared in) and out of it (viewed, shared, copied, saved). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatImagesTest {
    /**
     * An empty compose rule, because the content comes from the launched activity rather than from
     * setContent.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Getters, so each use reads the application and database AppStart holds at that moment, after
     * setUp has run.
     */
    private val app get() = AppStart.app
    private val db get() = ChatDatabase.get(app)

    @Before fun setUp() {
        AppStart.prepare()
        AppStart.emptyStore()
    }

    @After fun tearDown() = AppStart.emptyStore()

    /**
     * Produces real encoded bytes of a 48×32 bitmap in one flat colour at quality 90, so the app's
     * decoding sees a valid PNG or JPEG.
     */
    private fun encoded(color: Int, format: Bitmap.CompressFormat): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(format, 90, it)
    }.toByteArray()

    /** Another app's content uri serving [bytes]. */
    private fun photo(name: String, bytes: ByteArray): Uri = Uri.parse("content://test.photos/$name").also { uri ->
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
    }

    /**
     * onActivity runs the block before it returns, so the lateinit is set by the time it is read.
     */
    private fun activity(scenario: ActivityScenario<MainActivity>): MainActivity {
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        return activity
    }

    /** The chat the started app shows. */
    private fun shownChat(): ChatViewModel {
        // waitUntil fails the test if the app hasn't opened exactly one chat within five seconds;
        // single() then picks that chat's view model.
        rule.waitUntil(5_000) { AppStart.state.openChats.size == 1 }
        return AppStart.state.openChats.values.single()
    }

    /** Answers the activity [activity] started for a result, as the system app would. */
    private fun answer(activity: Activity, result: (Intent) -> Intent) {
        // Polls until the activity has asked for a result, then takes that request off the queue
        // and answers it with RESULT_OK and the intent built from the request. The builder gets
        // the request so a caller can read its extras, such as the camera's output uri.
        // waitForIdle lets the app handle the result before the caller checks the tray.
        rule.waitUntil(5_000) { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, result(asked))
        rule.waitForIdle()
    }

    /**
     * The tray is the chat's draftImagesState, and reading an image into it is asynchronous, so
     * the wait allows ten seconds.
     */
    private fun trayFills(chat: ChatViewModel, n: Int) = rule.waitUntil(10_000) { chat.draftImagesState.value.size == n }

    @Test fun pickedAndPastedImagesGoOnlyToAModelThatSeesThem() {
        val servers = StandInServers.start(Settings(ports = mapOf(Role.OPENAI to 0), apiKey = "sk-stand-in"))
        try {
            AppStart.launch(rule, AppStart.launcher()).use { scenario ->
                val chat = shownChat()
                val places = AppStart.state.providerStore
                // The provider starts with only COMPLETION capability, so the first send must
                // refuse the images.
                val text = Provider("box", "stand-in", servers.url(Role.OPENAI) + "/v1/chat/completions", "stand-in-chat",
                    modelCapabilities = ModelCapabilities.COMPLETION)
                // The provider is added, its credential is stored under the id addProvider
                // returns, and it is made current, all in one step.
                places.currentProviderID = places.addProvider(text).also { places.setCredential("sk-stand-in", it) }
                rule.waitForIdle()

                // From the gallery: the attach sheet's photo row opens the system picker.
                rule.onNodeWithTag("chat.attach").performClick()
                // The tag is built from ImageCopy.CHOOSE_PHOTOS, so it follows whatever that
                // constant holds.
                rule.onNodeWithTag("attach.${ImageCopy.CHOOSE_PHOTOS}").performClick()
                // The picker's answer carries the red PNG's content uri as the result data.
                answer(activity(scenario)) { Intent().setData(photo("red.png", encoded(Color.RED, Bitmap.CompressFormat.PNG))) }
                trayFills(chat, 1)
                // Pasted into the field from the clipboard.
                val pastedUri = photo("blue.jpg", encoded(Color.BLUE, Bitmap.CompressFormat.JPEG))
                // The clip holds a uri item with an image mime type rather than text, so pasting
                // must take the image route.
                app.getSystemService(ClipboardManager::class.java)!!
                    .setPrimaryClip(ClipData("photo", arrayOf("image/jpeg"), ClipData.Item(pastedUri)))
                // The click focuses the field so the paste action reaches it.
                rule.onNodeWithTag("chat.input").performClick().performSemanticsAction(SemanticsActions.PasteText)
                trayFills(chat, 2)
                rule.onNodeWithTag("chat.input").performTextInput("what colours are these?")

                // A model that can't see images refuses them: nothing is sent, the tray stays.
                rule.onNodeWithTag("chat.send").performClick()
                rule.waitUntil(5_000) { rule.onAllNodesWithText("can't see images", substring = true).fetchSemanticsNodes().isNotEmpty() }
                // No request reached the completions path.
                assertTrue(servers.received.none { it.uri == "/v1/chat/completions" })
                assertEquals(2, chat.draftImagesState.value.size)
                rule.onNodeWithText("ok").performClick()
                scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

                // One that sees them gets both as data URLs (opaque images are re-encoded as JPEG); the store keeps them.
                places.updateProvider(text.copy(model = "stand-in-vision", modelCapabilities = ModelCapabilities.COMPLETION + ModelCapabilities.VISION))
                rule.waitForIdle()
                rule.onNodeWithTag("chat.send").performClick()
                rule.waitUntil(15_000) { rule.onAllNodesWithText("I see 2 image(s)", substring = true).fetchSemanticsNodes().isNotEmpty() }
                val body = servers.received.single { it.uri == "/v1/chat/completions" }.body
                // Both images, including the PNG, must arrive as base64 JPEG data URLs, which
                // shows the re-encoding; the request body is the failure message.
                assertEquals(body, 2, Regex("\"image_url\":\\{\"url\":\"data:image/jpeg;base64,").findAll(body).count())
                // Reads the stored attachments of the single open chat, off the main thread.
                val stored = runBlocking(Dispatchers.IO) { db.chatDao().observeAttachments(AppStart.state.openChats.keys.single()).first() }
                assertEquals(listOf("image/jpeg", "image/jpeg"), stored.map { it.mime })
                // Each stored path names a file under filesDir/attachments.
                assertTrue(stored.all { File(File(app.filesDir, "attachments"), it.path).isFile })
                // Rows come back in pick order, whatever their random ids sort as.
                chat.applyAttachments(stored.map { it.copy(id = "${9 - it.idx}") })
                val shown = chat.state.value.messages.first { it.role == "user" }.images.map { it.path }
                assertEquals(stored.sortedBy { it.idx }.map { it.path }, shown)
            }
        } finally {
            servers.close()
        }
    }

    @Test fun aPickThatIsNoImageSaysSoInTheComposersWords() {
        AppStart.launch(rule, AppStart.launcher()).use { scenario ->
            val chat = shownChat()
            rule.onNodeWithTag("chat.attach").performClick()
            rule.onNodeWithTag("attach.${ImageCopy.CHOOSE_PHOTOS}").performClick()
            // The bytes are plain text, so decoding fails, the composer's ImageCopy.UNREADABLE
            // message appears and the tray stays empty.
            answer(activity(scenario)) { Intent().setData(photo("notes.png", "not an image".toByteArray())) }
            rule.waitUntil(10_000) { rule.onAllNodesWithText(ImageCopy.UNREADABLE).fetchSemanticsNodes().isNotEmpty() }
            assertEquals(0, chat.draftImagesState.value.size)
        }
    }

    @Test fun aCameraShotLandsInTheTrayAndItsFileIsGone() {
        // A camera app that takes the capture intent.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "test.camera"; name = "test.camera.Shoot" } },
        )
        // The resolve info registered above gives the capture intent an app to resolve to.
        AppStart.launch(rule, AppStart.launcher()).use { scenario ->
            val chat = shownChat()
            rule.onNodeWithTag("chat.attach").performClick()
            rule.onNodeWithTag("attach.${ImageCopy.TAKE_PHOTO}").performClick()
            answer(activity(scenario)) { asked ->
                val out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
                assertEquals("${app.packageName}.files", out.authority)
                app.contentResolver.openOutputStream(out)!!.use { it.write(encoded(Color.GREEN, Bitmap.CompressFormat.JPEG)) }
                Intent()
            }
            trayFills(chat, 1)
            // Once the shot is in the tray, the camera cache directory must hold no files; orEmpty
            // covers the case where the directory does not exist.
            assertEquals(emptyList<String>(), File(app.cacheDir, "camera").list().orEmpty().toList())
        }
    }

    @Test fun sharedImagesLandInANewChatsDraftWithinTheCaps() {
        // Builds a multi-image share aimed directly at MainActivity, with the uris in
        // EXTRA_STREAM.
        fun share(uris: List<Uri>) = Intent(Intent.ACTION_SEND_MULTIPLE).setClass(app, MainActivity::class.java)
            .setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        val one = File(app.cacheDir, "shared.png").apply { writeBytes(encoded(Color.YELLOW, Bitmap.CompressFormat.PNG)) }
        // Each launch is its own scenario, closed by use before the next one starts, and shownChat
        // is looked up fresh for it.
        AppStart.launch(rule, AppStart.ofFile(Intent.ACTION_SEND, one)).use { trayFills(shownChat(), 1) }
        val three = (1..3).map { photo("shared-$it.jpg", encoded(Color.CYAN, Bitmap.CompressFormat.JPEG)) }
        AppStart.launch(rule, share(three)).use { trayFills(shownChat(), 3) }
        // Eleven images are more than a draft takes: none is read, the note says why.
        val eleven = (1..11).map { photo("many-$it.jpg", encoded(Color.CYAN, Bitmap.CompressFormat.JPEG)) }
        // ShareIn.OVER_CAP must appear and the tray must stay empty.
        AppStart.launch(rule, share(eleven)).use {
            rule.waitUntil(5_000) { rule.onAllNodesWithText(ShareIn.OVER_CAP).fetchSemanticsNodes().isNotEmpty() }
            assertEquals(0, shownChat().draftImagesState.value.size)
        }
    }

    @Test fun aChatImageIsViewedSharedCopiedAndSaved() {
        val bytes = encoded(Color.MAGENTA, Bitmap.CompressFormat.JPEG)
        // A repository over the same database and attachments folder the app uses, so the rows
        // written here are what the launched app opens.
        val repository = ChatRepository(db.chatDao(), files = AttachmentFiles(File(app.filesDir, "attachments")))
        runBlocking(Dispatchers.IO) {
            db.chatDao().upsertThread(ThreadEntity("t-photo", "a photo", 1L))
            repository.addMessage("q-photo", "t-photo", "user", "look", 1L)
            // The same JPEG bytes fill both byte arguments; 48 and 32 match the bitmap encoded()
            // draws.
            repository.addAttachments("q-photo", listOf(ChatRepository.NewAttachment("image/jpeg", 48, 32, bytes, bytes)))
        }
        AppStart.launch(rule, AppStart.openThread("t-photo")).use { scenario ->
            val activity = activity(scenario)
            rule.waitUntil(5_000) { rule.onAllNodesWithTag("chat.image").fetchSemanticsNodes().isNotEmpty() }
            // A long press on the first image opens its menu; the tag suffix picks the action.
            fun menu(row: String) {
                rule.onAllNodesWithTag("chat.image").onFirst().performTouchInput { longClick() }
                rule.onNodeWithTag("chat.imageMenu.$row").performClick()
                rule.waitForIdle()
            }
            /** The send intent inside the chooser the app started: the photo's uri, readable by the receiver. */
            fun shared(): Uri {
                // nextStartedActivity takes the activity off the queue, so each call to shared()
                // consumes one started activity.
                val chooser = shadowOf(activity).nextStartedActivity
                assertEquals(Intent.ACTION_CHOOSER, chooser.action)
                val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
                assertEquals("image/jpeg", send.type)
                assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
                // The stream extra and the first clip item must be the same uri; the read-grant
                // flag covers uris carried in the clip data as well as the data uri.
                return send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.also { assertEquals(it, send.clipData!!.getItemAt(0).uri) }
            }

            menu("share")
            val uri = shared()
            assertEquals("${app.packageName}.files", uri.authority)
            // The shared uri reads back exactly the bytes that were stored.
            assertArrayEquals(bytes, app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })

            menu("copy")
            // Copy puts the same file-provider uri on the clipboard.
            assertEquals(uri, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).uri)

            // Saved into the shared photos as a pending row, made visible once its bytes are in.
            val resolver = shadowOf(app.contentResolver)
            menu("save")
            // waitForIdle inside the condition lets the save's work move on between checks of the
            // toast.
            rule.waitUntil(5_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() == "saved to photos" }
            // The save makes exactly one insert into the media store and exactly one update; the
            // update sets IS_PENDING to 0 once the bytes are written.
            val row = resolver.insertStatements.single().contentValues
            assertEquals("Pictures/galdator", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
            // The display name is "galdator-" plus a run of letters, digits, "_" or "-", and it
            // ends in ".jpg".
            assertTrue(row.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches(Regex("galdator-[A-Za-z0-9_-]+\\.jpg")))
            assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.Images.Media.IS_PENDING))

            // Viewed full screen, and shared from there.
            rule.onAllNodesWithTag("chat.image").onFirst().performClick()
            rule.onNodeWithTag("image.viewer.share").performClick()
            // Sharing from the viewer yields the same uri as sharing from the menu.
            assertEquals(uri, shared())
        }
    }
}
