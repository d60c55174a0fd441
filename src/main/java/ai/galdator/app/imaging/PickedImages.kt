package ai.galdator.app.imaging

import android.content.ContentResolver
import android.net.Uri

/**
 * Reads user-picked or pasted images through a [ContentResolver] with a capped
 * read, then decodes the bytes with the given [ImageDecoderPort]. An image that
 * can't be read is rejected as too many bytes.
 */
object PickedImages {
    suspend fun read(
        resolver: ContentResolver,
        uri: Uri,
        decoder: ImageDecoderPort,
    ): ImageDecodeFrame {
        val bytes = runCatching {
            resolver.openInputStream(uri)?.use { ImageDecodeService.readCapped(it) }
        }.getOrNull() ?: return ImageDecodeFrame.Rejected(ImageRejection.TOO_MANY_BYTES)
        return decoder.decode(bytes)
    }

    /** Reads every uri first, then decodes the results in order. */
    suspend fun readPasted(
        resolver: ContentResolver,
        uris: List<Uri>,
        decoder: ImageDecoderPort,
    ): List<ImageDecodeFrame> = uris.map { uri ->
        runCatching {
            resolver.openInputStream(uri)?.use { ImageDecodeService.readCapped(it) }
        }.getOrNull()
    }.map { bytes ->
        bytes?.let { decoder.decode(it) }
            ?: ImageDecodeFrame.Rejected(ImageRejection.TOO_MANY_BYTES)
    }
}
