package ai.galdator.app

import ai.galdator.app.imaging.ImageDecodeFrame
import ai.galdator.app.imaging.IsolatedImageDecoder

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads pasted images on the IO dispatcher, off the main thread. */
internal suspend fun readPastedImagesOnIo(
    appContext: Context,
    uris: List<Uri>,
    imageDecoder: IsolatedImageDecoder,
): List<ImageDecodeFrame> = withContext(Dispatchers.IO) { readPastedImages(appContext, uris, imageDecoder) }
