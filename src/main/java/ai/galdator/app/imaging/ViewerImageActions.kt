package ai.galdator.app.imaging

import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore

/**
 * Writes a saved image's bytes into MediaStore as a *pending* item, makes it visible, and returns
 * that row's URI only once it is `IS_PENDING=0`. Returns null if any step fails.
 */
fun ImageSave.write(resolver: ContentResolver, bytes: ByteArray): Uri? {
    val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    val row = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
        put(MediaStore.Images.Media.MIME_TYPE, mimeType)
        put(MediaStore.Images.Media.RELATIVE_PATH, relativePath)
        // IS_PENDING=1 keeps the row hidden from other apps until the bytes are in.
        put(MediaStore.Images.Media.IS_PENDING, 1)
    }
    val uri = resolver.insert(collection, row) ?: return null
    return try {
        // A null stream throws through !!, and the outer catch deletes the row.
        resolver.openOutputStream(uri)!!.use { it.write(bytes) }
        // On failure, delete the placeholder row so nothing half-written is left behind.
        try {
            resolver.update(
                uri,
                ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) },
                null, null,
            )
            uri
        } catch (e: Exception) {
            // If clearing IS_PENDING fails, the row is deleted rather than left pending.
            resolver.delete(uri, null, null)
            null
        }
    } catch (e: Exception) {
        resolver.delete(uri, null, null)
        null
    }
}
