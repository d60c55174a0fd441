package ai.galdator.app

import ai.galdator.app.imaging.ComposerPaste
import ai.galdator.app.imaging.ImageDecodeFrame
import ai.galdator.app.imaging.ImageRejection
import ai.galdator.app.imaging.IsolatedImageDecoder

/**
 * Decodes a pasted image URL. When no bytes can be taken from the URL, or the
 * decoder yields nothing, the result is rejected as an unsupported format.
 */
internal suspend fun decodeDataUrl(
    url: String,
    imageDecoder: IsolatedImageDecoder,
): ImageDecodeFrame =
    ComposerPaste.dataUrlBytes(url)?.let { imageDecoder.decode(it) }
        ?: ImageDecodeFrame.Rejected(ImageRejection.UNSUPPORTED_FORMAT)
