/*
 * Listener for streamed responses, where only onText must be implemented and every other hook
 * defaults to a no-op, so implementers override just the events they need.
 */
package ai.galdator.inference

import ai.galdator.confidential.ResponseVerification
import java.time.Instant

interface StreamCallbacks {
    /**
     * Required, since it is the only member without a default body.
     */
    fun onText(text: String)
    fun onTurnText(text: String) {}
    fun onToolRound(call: ToolCallState, result: String) {}
    fun onAwaitingModel(turn: Int, awaiting: Boolean) {}
    fun onToolExecutionEnded() {}
    fun onAwaitingResponse(turn: Int, sentAt: Instant?) {}
    fun onQueriesFound(queries: List<String>) {}
    fun onSourcesFound(sources: List<GroundingSource>) {}
    fun onSuccess(result: RequestResult) {}
    fun onVerified(verification: ResponseVerification) {}
    fun onWarning(message: String) {}

    /**
     * Whether verification is reported after each turn completes. Defaults to false.
     */
    val verifiesAfterTurn: Boolean get() = false
}
