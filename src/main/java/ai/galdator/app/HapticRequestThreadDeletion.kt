/*
 * Callable that flags thread t for deletion by writing it into the shared pendingDeletion state,
 * optionally after a long-press haptic pulse.
 */
package ai.galdator.app

import ai.galdator.chat.ThreadEntity
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

private class HapticRequestThreadDeletion(
    private val hapticsEnabled: Boolean,
    private val haptic: HapticFeedback,
    private val t: ThreadEntity,
    private val pendingDeletion: MutableState<ThreadEntity?>
) : () -> Unit {
    override fun invoke() {
        // The vibration fires before the state write and is skipped entirely when hapticsEnabled
        // is false.
        if (hapticsEnabled) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        pendingDeletion.value = t
    }
}
