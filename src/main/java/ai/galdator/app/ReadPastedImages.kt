package ai.galdator.app

import ai.galdator.app.imaging.ImageDecodeFrame
import ai.galdator.app.imaging.IsolatedImageDecoder
import ai.galdator.app.imaging.PickedImages

import android.content.Context
import android.net.Uri

/** Reads the pasted images behind [uris] through the app's content resolver and [imageDecoder]. */
internal suspend fun readPastedImages(
    appContext: Context,
    uris: List<Uri>,
    imageDecoder: IsolatedImageDecoder,
): List<ImageDecodeFrame> = PickedImages.readPasted(appContext.contentResolver, uris, imageDecoder)
