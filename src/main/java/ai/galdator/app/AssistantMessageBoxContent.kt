/*
 * Draws an assistant reply inside a Box that applies the supersede dimming. It works out how long
 * the current turn has been running and forwards the message fields, chips and actions to
 * AssistantMessageView.
 */
package ai.galdator.app

import ai.galdator.chat.Arrival
import ai.galdator.chat.SendPrep
import ai.galdator.confidential.TrustSendPolicy
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer

/**
 * This is an expression body that returns the Box. The dim value is read inside the graphicsLayer
 * block rather than during composition, so the layer picks up each animated alpha when it draws.
 */
@Composable
internal fun AssistantMessageBoxContent(
    dim: State<Float>,
    message: ChatMessage,
    state: ChatUiState,
    stalled: Boolean,
    index: Int,
    vm: ChatViewModel,
    hasProvider: Boolean,
    arrival: Arrival?,
    sendPolicy: TrustSendPolicy,
    hasKey: Boolean,
    reverifyGate: ReverifyGate,
    chip: @Composable () -> Unit,
    onCopy: (String) -> Unit,
    chipClockMs: MutableState<Long>,
    gatedThinkHarder: MutableState<Boolean>,
    gatedRetry: MutableState<Boolean>,
    gate: MutableState<SendPrep?>,
) = Box(
    modifier = Modifier.graphicsLayer { alpha = dim.value },
    contentAlignment = Alignment.TopStart,
) {
    // Time since the turn started, only while this reply is still streaming.
    val elapsedMs = state.turnStartedAtMs?.takeIf { message.streaming }?.let { chipClockMs.value - it }
    // elapsedMs is null if the turn has no start time or the reply has finished. For example,
    // chipClockMs 12500 and turnStartedAtMs 10000 give 2500. onDevice likewise holds only while
    // the reply streams and the turn runs on device.
    AssistantMessageView(
        message.id, message.text,
        message.generatingTimeMs, message.streaming,
        message.streaming,
        message.sources,
        chip,
        chip,
        TrailingActivityChip.visible(message.text.isNotEmpty(), stalled, state.isExecutingTools, state.awaitingModel),
        onCopy,
        // Retry is offered only on the last reply once nothing is streaming.
        if (index == state.messages.lastIndex && !state.isStreaming && !message.streaming) {
            // This adds a check that this message itself is not streaming, on top of the
            // last-index and idle-turn checks. Think Harder shares gatedThinkHarder, gatedRetry
            // and gate with the marker's retry path.
            ThinkHarderAction(
                message, vm, hasProvider, arrival, sendPolicy,
                hasKey, reverifyGate, gatedThinkHarder, gatedRetry, gate,
            )
        } else {
            // A null action here leaves the view with no Think Harder action for earlier or
            // in-flight replies.
            null
        },
        CanThinkHarderCheck(vm, message),
        elapsedMs,
        onDevice = message.streaming && state.turnOnDevice,
    )
}
