/*
 * Function object that sets the shared viewing state to the captured message's image list.
 */
package ai.galdator.app

import androidx.compose.runtime.MutableState

internal class ViewImageAction(
    private val m: ChatMessage,
    private val viewing: MutableState<Pair<List<ChatImage>, Int>?>,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // The index is paired unchanged with the image list.
        viewing.value = m.images to index
    }
}
