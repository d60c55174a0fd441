package ai.galdator.app

import ai.galdator.chat.Arrival
import ai.galdator.chat.SendPrep
import ai.galdator.confidential.TrustSendPolicy
import androidx.compose.runtime.MutableState

/** The Retry offered by a reply's marker; runs [attemptRetry]. */
internal fun retryAction(
    hasProvider: Boolean, arrival: Arrival?, sendPolicy: TrustSendPolicy, hasKey: Boolean,
    vm: ChatViewModel, reverifyGate: ReverifyGate,
    gatedThinkHarder: MutableState<Boolean>, gatedRetry: MutableState<Boolean>,
    gate: MutableState<SendPrep?>,
): () -> Unit = {
    attemptRetry(hasProvider, arrival, sendPolicy, hasKey, vm, reverifyGate, gatedThinkHarder, gatedRetry, gate)
}
