/*
 * Runs the on-device model download against a local file hub. The tests set the hub's address and
 * the expected hash through global overrides on LocalModelDownloader. stateServing builds an
 * AppState over an in-memory database, places the first catalog model's bytes on the hub and
 * points the downloader at it; tearDown clears the overrides. await polls a condition while idling
 * the main looper, so work the app posts there runs during the wait.
 */
package ai.galdator.app

import ai.galdator.chat.ChatDatabase
import ai.galdator.providers.CellularDownloadGate
import ai.galdator.providers.DownloadNetwork
import ai.galdator.providers.LocalModelDownloader
import ai.galdator.stubs.Role
import ai.galdator.stubs.Settings
import ai.galdator.stubs.StandInServers
import ai.galdator.stubs.keystore.AndroidKeyStoreStandIn
import android.app.Notification
import android.os.Looper
import androidx.room.Room
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J12: an on-device model downloads from the model-file hub stand-in into the app's storage and becomes the place in use. */
@RunWith(RobolectricTestRunner::class)
class LocalDownloadTest {
    private val app = AppStart.app
    private val dao = Room.inMemoryDatabaseBuilder(app, ChatDatabase::class.java).build().chatDao()
    private val hub = Files.createTempDirectory("hub").toFile()
    /**
     * Every chunk is delayed, giving the test time to observe the job before the file completes.
     */
    private val servers = StandInServers.start(Settings(ports = mapOf(Role.FILES to 0), filesDir = hub, chunkDelayMs = 300))
    /**
     * Seeded, so every run serves the same 256 KiB of bytes.
     */
    private val weights = Random(12).nextBytes(256 * 1024)

    @After fun tearDown() {
        servers.close()
        hub.deleteRecursively()
        // These overrides are global, so they are reset for whatever runs next.
        LocalModelDownloader.hostOverride = null
        LocalModelDownloader.shaOverride = emptyMap()
    }

    /** A state whose first catalog model the hub serves as [weights], pinned to [sha]. */
    private fun stateServing(sha: String): AppState {
        AndroidKeyStoreStandIn.install()
        val state = AppState(app, dao)
        val model = state.localCatalog.first()
        // The hub serves each file at id/fileName under its directory.
        File(hub, "${model.id}/${model.fileName}").apply { parentFile!!.mkdirs() }.writeBytes(weights)
        LocalModelDownloader.hostOverride = servers.url(Role.FILES)
        LocalModelDownloader.shaOverride = mapOf(model.id to sha)
        return state
    }

    private fun await(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            // Runs the main looper's pending work on each round, since the updates being awaited
            // may be posted there.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test fun wifiOnlyDownloadWaitsOutMobileDataResumesItsPartAndSelectsThePhoneModel() {
        // The actual SHA-256 of the served bytes, so the finished file passes its check.
        val sha = MessageDigest.getInstance("SHA-256").digest(weights).toHexString()
        val state = stateServing(sha)
        val model = state.localCatalog.first()
        val installed = state.localStorage.file(model)
        // An earlier attempt left the first 100 000 bytes.
        val part = File(installed.parentFile, "${model.fileName}.part").apply { parentFile!!.mkdirs() }
        // With 100 000 bytes already on disk, the resumed request asks for bytes=100000-, as
        // checked below.
        part.writeBytes(weights.copyOf(100_000))

        state.network.uiTestOverrideMobileData(true)
        state.startAndSelect(model)
        assertEquals(CellularDownloadGate.Reason.MOBILE_DATA, state.pendingCellularDownload.value?.reason)
        // Choosing Wi-Fi only while on mobile data parks the job, and no request reaches the hub.
        state.answerCellularDownload(DownloadNetwork.WIFI_ONLY)
        await("parked") { state.localDownloads.jobs.value[model.id]?.parked == true }
        assertTrue(servers.received.isEmpty())
        // Starts made before the job parked reach the service, as the system delivers them.
        val service = Robolectric.buildService(DownloadService::class.java).create()
        // Hands each queued start to the service until none are left.
        while (shadowOf(app).nextStartedService != null) service.startCommand(0, 1)

        state.network.uiTestOverrideMobileData(false)
        // The running job keeps the downloads service in the foreground, with its notification.
        await("service started") { shadowOf(app).nextStartedService?.component?.className == DownloadService::class.java.name }
        // The second start returns the service, whose shadow holds the last foreground
        // notification.
        val shown = shadowOf(service.startCommand(0, 2).get()).lastForegroundNotification
        assertEquals(DownloadService.CHANNEL_DOWNLOADS, shown.channelId)
        assertEquals("downloading ${model.displayName.lowercase()}", shown.extras.getString(Notification.EXTRA_TITLE))

        await("selected") { state.selected?.localModelID == model.id }
        assertEquals("bytes=100000-", servers.received.single().headers["range"])
        assertArrayEquals(weights, installed.readBytes())
        // After completion the partial file is gone and the installed file holds every byte.
        assertFalse(part.exists())
    }

    @Test fun aFileFailingItsChecksumIsDiscardedAndItsFailureOutlivesTheState() {
        val state = stateServing("0".repeat(64))
        val model = state.localCatalog.first()

        state.startAndSelect(model)
        await("failure saved") { state.localStorage.failure(model.id) != null }

        assertFalse(state.localStorage.isInstalled(model))
        assertFalse(File(state.localStorage.file(model).parentFile, "${model.fileName}.part").exists())
        assertNull(state.selected)
        // A fresh AppState over the same app and dao reports the same failure, so the failure is
        // stored and not only held in memory.
        assertEquals(state.localDownloads.failure(model.id), AppState(app, dao).localDownloads.failure(model.id))
    }
}
