package ai.galdator.app

import ai.galdator.app.imaging.ImageDecodeFrame
import ai.galdator.app.imaging.IsolatedImageDecoder
import ai.galdator.app.imaging.PickedImages

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CompletableDeferred

/**
 * Opens the system photo picker, keeps at most [limit] + 1 of the picks, reports the
 * selected count first, then decodes each pick through [PickedImages].
 */
internal class PickImagesAction(
    private val photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val pendingPick: MutableState<CompletableDeferred<List<Uri>>?>,
    private val appContext: Context,
    private val imageDecoder: IsolatedImageDecoder,
) {
    suspend operator fun invoke(limit: Int, onCount: (Int) -> Unit): List<ImageDecodeFrame> {
        // The picker's result completes the deferred parked in pendingPick.
        val deferred = CompletableDeferred<List<Uri>>().also { pendingPick.value = it }
        photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        // Keeps one pick beyond the limit, so an overflow still shows in the count. With limit 4
        // and 7 picks, 5 are kept and onCount gets 5. A limit below -1 makes take throw.
        val uris = deferred.await().take(limit + 1)
        // The count is reported before any decoding starts. An empty pick gives 0 here.
        onCount(uris.size)
        // Picks are decoded one at a time in pick order. A read that throws stops the rest.
        return uris.map { PickedImages.read(appContext.contentResolver, it, imageDecoder) }
    }
}
