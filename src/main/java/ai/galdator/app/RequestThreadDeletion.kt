/*
 * Callable that marks thread t for deletion by storing it in the shared pendingDeletion state,
 * with no haptic feedback.
 */
package ai.galdator.app

import ai.galdator.chat.ThreadEntity
import androidx.compose.runtime.MutableState

private class RequestThreadDeletion(
    private val t: ThreadEntity,
    private val pendingDeletion: MutableState<ThreadEntity?>
) : () -> Unit {
    override fun invoke() {
        pendingDeletion.value = t
    }
}
