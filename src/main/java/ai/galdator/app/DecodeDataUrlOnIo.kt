package ai.galdator.app

import ai.galdator.app.imaging.ImageDecodeFrame
import ai.galdator.app.imaging.IsolatedImageDecoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Decodes a pasted image URL on the IO dispatcher, off the main thread. */
internal suspend fun decodeDataUrlOnIo(
    url: String,
    imageDecoder: IsolatedImageDecoder,
): ImageDecodeFrame = withContext(Dispatchers.IO) { decodeDataUrl(url, imageDecoder) }
