/*
 * Wraps a retry attempt as a no-argument function object: the constructor captures the provider
 * and key flags, arrival, send policy, view model, reverify gate and three mutable states, and
 * each call forwards them unchanged to attemptRetry.
 */
package ai.galdator.app

import ai.galdator.chat.Arrival
import ai.galdator.chat.SendPrep
import ai.galdator.confidential.TrustSendPolicy

import androidx.compose.runtime.MutableState

internal class AttemptRetryAction(
    private val hasProvider: Boolean,
    private val arrival: Arrival?,
    private val sendPolicy: TrustSendPolicy,
    private val hasKey: Boolean,
    private val vm: ChatViewModel,
    private val reverifyGate: ReverifyGate,
    private val gatedThinkHarder: MutableState<Boolean>,
    private val gatedRetry: MutableState<Boolean>,
    private val gate: MutableState<SendPrep?>,
) : () -> Unit {
    /**
     * The captured Booleans and arrival stay fixed for this instance, while changes made through
     * the three MutableState holders are seen by later calls.
     */
    override fun invoke() = attemptRetry(
        hasProvider,
        arrival,
        sendPolicy,
        hasKey,
        vm,
        reverifyGate,
        gatedThinkHarder,
        gatedRetry,
        gate,
    )
}
