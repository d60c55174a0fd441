/*
 * Wraps a think-harder request for one message as a no-argument function object: it captures the
 * message, view model, provider and key flags, arrival, send policy, reverify gate and three
 * mutable states.
 */
package ai.galdator.app

import ai.galdator.chat.Arrival
import ai.galdator.chat.SendPrep
import ai.galdator.confidential.TrustSendPolicy

import androidx.compose.runtime.MutableState

internal class ThinkHarderAction(
    private val m: ChatMessage,
    private val vm: ChatViewModel,
    private val hasProvider: Boolean,
    private val arrival: Arrival?,
    private val sendPolicy: TrustSendPolicy,
    private val hasKey: Boolean,
    private val reverifyGate: ReverifyGate,
    private val gatedThinkHarder: MutableState<Boolean>,
    private val gatedRetry: MutableState<Boolean>,
    private val gate: MutableState<SendPrep?>,
) : () -> Unit {
    /**
     * Each call passes these to attemptThinkHarder with the view model first and the captured
     * message's id last, matching that function's parameter order.
     */
    override fun invoke() = attemptThinkHarder(
        vm,
        hasProvider,
        arrival,
        sendPolicy,
        hasKey,
        reverifyGate,
        gatedThinkHarder,
        gatedRetry,
        gate,
        m.id,
    )
}
