/*
 * Passes the current attachment list to the view model, but only when it is non-empty.
 */
package ai.galdator.app

import ai.galdator.chat.AttachmentEntity
import androidx.compose.runtime.State

internal fun applyImages(
    vm: ChatViewModel,
    images: State<List<AttachmentEntity>>,
) {
    if (images.value.isNotEmpty()) {
        vm.applyAttachments(images.value)
    }
}
