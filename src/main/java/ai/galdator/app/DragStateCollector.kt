/*
 * Turns drag interactions into two Compose state flags. A drag start marks the finger as down and
 * ends any fling, while a stop or cancel lifts the finger and marks the list as decelerating.
 * Writes go through the delegated states, so any reader of them sees the change, and other
 * interactions leave both flags as they are.
 */
package ai.galdator.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.flow.FlowCollector

private class DragStateCollector(
    private val fingerDownDelegate: MutableState<Boolean>,
    private val deceleratingDelegate: MutableState<Boolean>,
) : FlowCollector<androidx.compose.foundation.interaction.Interaction> {
    private var fingerDown by fingerDownDelegate
    private var decelerating by deceleratingDelegate

    override suspend fun emit(interaction: androidx.compose.foundation.interaction.Interaction) {
        when (interaction) {
            is androidx.compose.foundation.interaction.DragInteraction.Start -> {
                fingerDown = true
                decelerating = false
            }

            is androidx.compose.foundation.interaction.DragInteraction.Stop,
            is androidx.compose.foundation.interaction.DragInteraction.Cancel -> {
                fingerDown = false
                // This collector clears the flag again only on the next drag start.
                decelerating = true
            }

            else -> Unit
        }
    }
}
