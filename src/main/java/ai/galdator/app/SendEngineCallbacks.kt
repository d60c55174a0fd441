package ai.galdator.app

import ai.galdator.chat.ReplyEvent
import ai.galdator.chat.ReplyGeneration
import ai.galdator.confidential.ResponseVerification
import ai.galdator.confidential.TeeContext
import ai.galdator.inference.GroundingSource
import ai.galdator.inference.ReasoningEffort
import ai.galdator.inference.RequestResult
import ai.galdator.inference.StreamCallbacks
import ai.galdator.inference.ToolCallState
import ai.galdator.providers.Provider

import androidx.lifecycle.viewModelScope

import java.time.Instant

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import kotlin.jvm.internal.Ref

/**
 * The stream [StreamCallbacks] for one send turn. Every callback except [onWarning]
 * and [onVerified] is ignored once the turn has been stopped.
 */
internal class SendEngineCallbacks(
    private val viewModel: ChatViewModel,
    private val generationId: ReplyGeneration,
    private val replyContext: ChatViewModel.ReplyRowContext,
    private val place: Provider,
    private val turnJob: Ref.ObjectRef<Job?>,
    private val providerName: String,
    private val lastResult: Ref.ObjectRef<RequestResult?>,
    private val modelName: String,
    private val tid: String,
    private val startMs: Long,
    private val persisted: Ref.BooleanRef,
    private val context: TeeContext?,
    private val assistantId: String,
) : StreamCallbacks {
    /**
     * Any text reaching this point also goes to setOutput and replaceStreamingText, including
     * empty text.
     */
    override fun onText(text: String) {
        // Text from a stopped or no longer live generation is dropped.
        if (sendStopped(turnJob) || !viewModel.isLive(generationId)) return
        // Empty text neither updates the reply row nor fires a token event.
        if (text.isNotEmpty()) {
            replyContext.text = text
            viewModel.fire(ReplyEvent.Token(generationId, text))
        }
        // The first non-empty text marks the first token.
        if (text.isNotEmpty() && viewModel.generation.markFirstToken(viewModel.now().toLong())) {
            viewModel.onFirstToken(place)
        }
        viewModel.generation.output = text
        // Only an active, not yet swapped supersession takes note of non-empty text.
        val supersession = viewModel.generation.superseding
        val sup = if (supersession.isActive && !supersession.swapped && text.isNotEmpty()) {
            supersession
        } else {
            null
        }
        // streamed text is never persisted here — only onTurnText persists.
        viewModel.replaceStreamingText(text, sup?.noteText(text))
    }

    /**
     * The state flag is read back from the generation after noting this turn, not taken from the
     * awaiting argument.
     */
    override fun onAwaitingModel(turn: Int, awaiting: Boolean) {
        if (sendStopped(turnJob)) return
        viewModel.generation.noteAwaiting(turn, awaiting)
        viewModel._state.update { it.copy(awaitingModel = viewModel.generation.isAwaitingModel) }
    }

    override fun onAwaitingResponse(turn: Int, sentAt: Instant?) {
        if (sendStopped(turnJob)) return
        // A missing sentAt is passed on as a null time.
        viewModel.generation.noteResponseWait(turn, sentAt?.toEpochMilli(), providerName)
        viewModel._state.update {
            it.copy(
                providerWait = viewModel.generation.providerWait,
                // the level is cleared once the provider has refused it
                thinkHarderLevel = it.thinkHarderLevel?.takeIf { !ReasoningEffort.wasRefused(place) },
            )
        }
    }

    override fun onSourcesFound(sources: List<GroundingSource>) {
        if (sendStopped(turnJob)) return
        viewModel.generation.noteSources(sources)
        viewModel._state.update { it.copy(sources = viewModel.generation.groundingSources.toList()) }
    }

    override fun onQueriesFound(queries: List<String>) {
        if (sendStopped(turnJob)) return
        viewModel.generation.noteQueries(queries)
        // hasQueries stays true until onToolExecutionEnded clears it.
        viewModel._state.update { it.copy(isExecutingTools = true) }
    }

    override fun onToolExecutionEnded() {
        if (sendStopped(turnJob)) return
        viewModel.generation.noteToolExecutionEnded()
        viewModel._state.update { it.copy(isExecutingTools = false) }
    }

    override fun onWarning(message: String) {
        TurnWarnings.log(message)
    }

    /**
     * lastResult is shared by reference, so onTurnText reads the latest result; a later success
     * overwrites an earlier one.
     */
    override fun onSuccess(result: RequestResult) {
        if (sendStopped(turnJob)) return
        lastResult.element = result
        viewModel.generation.recordSuccess(result, providerName, modelName, tid)
        viewModel._state.update { it.copy(lastRequestDebugInfo = viewModel.generation.lastRequestDebugInfo) }
    }

    /**
     * Verification after the turn is requested only while a session exists.
     */
    override val verifiesAfterTurn get() = viewModel.session != null

    override fun onVerified(verification: ResponseVerification) {
        // This runs in the view model's scope, not under the turn's job, so stopping the turn
        // neither skips nor cancels it.
        viewModel.viewModelScope.launch {
            viewModel.generation.applyLateVerification(verification, tid, startMs)
            // the session records the verdict only while it owns this turn's provider
            val s = viewModel.session
            if (s != null && s.ownsTurn(place)) s.recordVerification(verification)
            viewModel._state.update { it.copy(lastRequestDebugInfo = viewModel.generation.lastRequestDebugInfo) }
        }
    }

    override fun onTurnText(text: String) {
        // the final text is persisted once per turn
        if (persisted.element) return
        // A stopped turn returns before setting the flag, so nothing is persisted for it.
        if (sendStopped(turnJob)) return
        // The flag is set before persisting, so a repeated onTurnText cannot write the reply
        // twice.
        persisted.element = true
        val sources = GroundingSource.citedOrAll(text, viewModel.generation.groundingSources.toList())
        // without a result, e2ee counts as active when the context has an e2ee peer
        val e2eeActive = (
            lastResult.element?.isE2eeActive
                ?: (context?.e2eePeer != null)
            )
        // the assistant row's own generating time wins; otherwise the time since the turn started
        val generatingTimeMs =
            viewModel._state.value.messages.lastOrNull { it.id == assistantId }?.generatingTimeMs
                ?: viewModel._state.value.turnStartedAtMs?.let { viewModel.now().toLong() - it }
        sendPersistReply(replyContext, text, sources, e2eeActive, generatingTimeMs)
    }

    /**
     * Each tool call of a round becomes a tool-call row (shown in developer mode) just above the
     * reply, which stays last so the stream keeps reaching it.
     */
    override fun onToolRound(call: ToolCallState, result: String) {
        if (sendStopped(turnJob)) return
        viewModel._state.update { s ->
            val reply = s.messages.lastOrNull()?.takeIf { it.id == assistantId } ?: return@update s
            val row = ChatMessage(
                "tool", result, toolCall = "${call.name} ${call.arguments}",
                id = "$assistantId.tool${s.messages.size}", createdAtMs = reply.createdAtMs,
            )
            s.copy(messages = s.messages.dropLast(1) + row + reply)
        }
    }
}

/** Whether the turn running under [turnJob] has been stopped. */
internal fun sendStopped(turnJob: Ref.ObjectRef<Job?>): Boolean = turnJob.element?.isCancelled == true

/** Keeps a finished turn's reply text, cited sources, seal and timing on its row for persisting. */
internal fun sendPersistReply(
    context: ChatViewModel.ReplyRowContext,
    text: String,
    sources: List<GroundingSource>,
    sealed: Boolean,
    elapsedMs: Long?,
) {
    context.text = text
    context.sourcesJson = sources.takeIf { it.isNotEmpty() }?.let { GroundingSource.encodeList(it) }
    context.sealed = sealed
    context.elapsedMs = elapsedMs
}
