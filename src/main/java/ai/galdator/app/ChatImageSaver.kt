package ai.galdator.app

import ai.galdator.app.imaging.ImageSave
import ai.galdator.app.imaging.write

import android.content.Context
import android.net.Uri
import android.widget.Toast

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies a cached image out through [ImageSave], then reports the outcome through a
 * toast. Only the toast hops to the main dispatcher.
 */
internal class ChatImageSaver(
    private val file: File,
    private val img: ChatImage,
    private val hostContext: Context,
) {
    suspend operator fun CoroutineScope.invoke() {
        // An unreadable file becomes a failed save instead of an exception.
        val bytes = runCatching { file.readBytes() }.getOrNull()
        val saved: Uri? = bytes?.let {
            ImageSave.of(img.id, img.mime).write(hostContext.contentResolver, it)
        }
        // No toast when toastAfter has no message for the outcome.
        val msg = ImageSave.toastAfter(saved != null) ?: return
        // Only the toast needs the main thread. The file read and write stay on the caller's
        // dispatcher.
        withContext(Dispatchers.Main) {
            Toast.makeText(hostContext, msg, Toast.LENGTH_SHORT).show()
        }
    }
}
