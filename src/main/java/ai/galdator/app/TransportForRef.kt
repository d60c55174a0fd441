/*
 * Lets callers invoke a held AppState like a function: each call passes its six arguments, in the
 * same order, to transportFor and returns that result.
 */
package ai.galdator.app

import ai.galdator.confidential.TeeContext
import ai.galdator.inference.GenerationTransport
import ai.galdator.inference.ReasoningEffort
import ai.galdator.inference.StreamCallbacks

/**
 * Bound reference to [AppState.transportFor] on [state].
 */
internal class TransportForRef(
    private val state: AppState,
) {
    /**
     * As an operator invoke, an instance is called directly, as ref(...).
     */
    operator fun invoke(
        host: String,
        key: String,
        teeContext: TeeContext?,
        callbacks: StreamCallbacks,
        reasoningEffort: ReasoningEffort?,
        paymentSignatureForLightning: String?,
    ): GenerationTransport =
        state.transportFor(host, key, teeContext, callbacks, reasoningEffort, paymentSignatureForLightning)
}
