package ai.galdator.app

import ai.galdator.app.imaging.ImageDecodeFrame
import ai.galdator.app.imaging.IsolatedImageDecoder
import ai.galdator.app.imaging.PickedImages

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider

import java.io.File
import java.util.UUID

import kotlinx.coroutines.CompletableDeferred

/**
 * One shot through the system camera, end to end: mint a [FileProvider] uri, park a fresh
 * deferred in [pendingShot] for the launcher's result, fire the camera, and — only on a
 * real saved shot — read the frame through [PickedImages]. `success == false` or a
 * 0-byte file ⇒ no image. The shot file is always deleted, success or not.
 *
 * `onShot` fires once the shot is confirmed, BEFORE the decode. Returns the decoded
 * frame, or `null` when nothing was actually taken.
 */
internal class CameraCaptureAndDecode(
    private val hostContext: Context,
    private val camera: ManagedActivityResultLauncher<Uri, Boolean>,
    private val imageDecoder: IsolatedImageDecoder,
    private val pendingShot: MutableState<CompletableDeferred<Boolean>?>,
) {
    suspend operator fun invoke(onShot: () -> Unit): ImageDecodeFrame? {
        // The directory has to exist before the camera app writes into it. The random name keeps
        // one shot from overwriting another.
        val dir = File(hostContext.cacheDir, "camera").apply { mkdirs() }
        val shot = File(dir, "${UUID.randomUUID()}.jpg")
        try {
            val uri = FileProvider.getUriForFile(hostContext, "${hostContext.packageName}.files", shot)
            // Park the deferred before launching, so the launcher's result always has a waiter to
            // complete.
            val deferred = CompletableDeferred<Boolean>().also { pendingShot.value = it }
            camera.launch(uri)
            val saved = deferred.await()
            // A camera can report success without writing anything, so an empty file also counts
            // as no shot.
            if (!saved || shot.length() <= 0L) return null
            onShot()
            return PickedImages.read(hostContext.contentResolver, uri, imageDecoder)
        } finally {
            // This runs on decode failure and cancellation too, after the read has already
            // finished with the file.
            shot.delete()
        }
    }
}
