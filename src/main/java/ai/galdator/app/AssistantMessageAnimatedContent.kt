/*
 * Renders one assistant reply with its markers. The reply fades to 0.45 alpha when the superseding
 * state dims its id, using a motion spec from Motion.change(). The animated State, not its value,
 * goes to AssistantMessageBoxContent inside ReplyWithMarkers. The sent mark and marker are
 * withheld while the message streams. A retry callback is built only when the marker allows one on
 * the final, idle reply.
 */
package ai.galdator.app

import ai.galdator.chat.Arrival
import ai.galdator.chat.SendPrep
import ai.galdator.chat.SentBeforeConfirmed
import ai.galdator.confidential.TrustSendPolicy
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * One assistant row inside the AnimatedContent row block.
 */
@Composable
internal fun AssistantMessageAnimatedContent(
    scope: AnimatedContentScope,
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
) {
    // Superseded replies fade to a dimmed alpha.
    val dim = animateFloatAsState(
        if (state.superseding.isDimmed(message.id)) 0.45f else 1f,
        Motion.change(),
        label = "superseded-dim",
    )
    // The reply body is a composable lambda that forwards every parameter unchanged. The three
    // marker inputs below are each computed here and may be null.
    ReplyWithMarkers(
        reply = {
            AssistantMessageBoxContent(
                dim = dim,
                message = message, state = state, stalled = stalled, index = index,
                vm = vm, hasProvider = hasProvider, arrival = arrival,
                sendPolicy = sendPolicy, hasKey = hasKey, reverifyGate = reverifyGate,
                chip = chip, onCopy = onCopy, chipClockMs = chipClockMs,
                gatedThinkHarder = gatedThinkHarder, gatedRetry = gatedRetry, gate = gate,
            )
        },
        // The reply's sent-before-confirmed mark as (raw value, check failed after send);
        // never shown on an in-flight reply.
        sentMark = message.takeUnless { it.streaming }
            ?.let { SentBeforeConfirmed.mark(it.sentBeforeConfirmed) }
            ?.let { it.rawValue to (it == SentBeforeConfirmed.Mark.CHECK_FAILED_AFTER_SEND) },
        marker = message.marker.takeUnless { message.streaming },
        onRetry = message.marker?.takeIf {
            // onRetry is non-null only when all three conditions hold: the marker offers retry,
            // this is the last message, and no turn is streaming. With five messages, only index 4
            // qualifies. The callback shares the same gate states as Think Harder.
            ReplyMarkerCopy.offersRetry(it) &&
                index == state.messages.lastIndex && !state.isStreaming
        }?.let { retryAction(hasProvider, arrival, sendPolicy, hasKey, vm, reverifyGate, gatedThinkHarder, gatedRetry, gate) },
    )
}
