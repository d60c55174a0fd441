package ai.galdator.chat

/**
 * Every state transition and callback the reply machine knows about, in one
 * shared vocabulary. Events are value types: data classes and data objects
 * give copying, comparison and text rendering for free.
 */
sealed interface ReplyEvent {
    /** The generation a preflight, confirmation or stream event belongs to; null for every other event. */
    val speaksFor: ReplyGeneration?
        get() = when (this) {
            is GatePassed -> generation
            is GateNeedsConfirm -> generation
            is GateRefused -> generation
            is GateWouldGoPlain -> generation
            is Confirm -> generation
            is Decline -> generation
            is FirstToken -> generation
            is Token -> generation
            is ToolRound -> generation
            is ToolResult -> generation
            is ToolRoundEnded -> generation
            is Finish -> generation
            is StreamEndedWithoutDone -> generation
            is DecryptFailed -> generation
            is Error -> generation
            is EngineAbandoned -> generation
            is EngineLateCallback -> generation
            else -> null
        }

    // -- user intent --
    data class Send(val generation: ReplyGeneration, val place: ReplyPlace, val images: Int = 0) : ReplyEvent
    /**
     * Retry carries a generation, but speaksFor still returns null for it, as it does for Send,
     * ReverifyRetry, ThinkHarder and AutoResume. Only events listed in the when branches above
     * report their generation.
     */
    data class Retry(val generation: ReplyGeneration, val place: ReplyPlace, val replaces: List<ReplyGeneration>, val restorable: Boolean = false) : ReplyEvent
    /** Re-verify and retry; `captured` is the generation the re-verify was based on. */
    data class ReverifyRetry(val generation: ReplyGeneration, val place: ReplyPlace, val replaces: List<ReplyGeneration>, val captured: ReplyGeneration, val restorable: Boolean = false) : ReplyEvent
    /**
     * Unlike Retry, the older generations here are named supersedes, and there is no restorable
     * flag.
     */
    data class ThinkHarder(val generation: ReplyGeneration, val place: ReplyPlace, val supersedes: List<ReplyGeneration>) : ReplyEvent
    /**
     * Decline and Confirm both appear in speaksFor, so each answer reports the generation it
     * concerns.
     */
    data class Decline(val generation: ReplyGeneration) : ReplyEvent
    /**
     * sentBeforeConfirmed has the same nullable String type as on GatePassed, so either event can
     * carry the same value.
     */
    data class Confirm(val generation: ReplyGeneration, val sentBeforeConfirmed: String?) : ReplyEvent

    // -- preflight --
    data class GatePassed(val generation: ReplyGeneration, val sealed: Boolean, val sentBeforeConfirmed: String?) : ReplyEvent
    data class GateNeedsConfirm(val generation: ReplyGeneration) : ReplyEvent
    /** The gate refused the send. */
    data class GateRefused(val generation: ReplyGeneration) : ReplyEvent
    /** The send would go out unsealed. */
    data class GateWouldGoPlain(val generation: ReplyGeneration) : ReplyEvent

    // -- stream callbacks, carrying the generation that owns them --
    data class FirstToken(val generation: ReplyGeneration, val text: String) : ReplyEvent
    data class Token(val generation: ReplyGeneration, val text: String) : ReplyEvent
    data class ToolRound(val generation: ReplyGeneration) : ReplyEvent
    /** A live tool round finished. */
    data class ToolRoundEnded(val generation: ReplyGeneration) : ReplyEvent
    /** Source count for the generation's latest tool round. */
    data class ToolResult(val generation: ReplyGeneration, val sources: Int) : ReplyEvent
    data class Finish(val generation: ReplyGeneration, val reason: FinishReason) : ReplyEvent
    data class StreamEndedWithoutDone(val generation: ReplyGeneration) : ReplyEvent
    /** Decrypting `field` failed. */
    data class DecryptFailed(val generation: ReplyGeneration, val field: String) : ReplyEvent
    /**
     * kind is free text, unlike Finish, whose reason is a typed FinishReason.
     */
    data class Error(val generation: ReplyGeneration, val kind: String) : ReplyEvent
    /** The engine gave up on this generation; `reason` says why. */
    data class EngineAbandoned(val generation: ReplyGeneration, val reason: String) : ReplyEvent
    /** An engine callback from an already-abandoned run; `kind` names the callback. */
    data class EngineLateCallback(val generation: ReplyGeneration, val kind: String) : ReplyEvent

    // -- control --
    data object UserStop : ReplyEvent
    /** The app went to the background. */
    data object AppBackgrounded : ReplyEvent
    /** The process was killed. */
    data object AppKilled : ReplyEvent
    /** The OS granted background time and it ran out while a reply was
     *  streaming. */
    data object BackgroundTimeExpired : ReplyEvent
    /** Recovery of persisted states on relaunch. */
    data object LaunchRecovery : ReplyEvent
    /** Relaunch auto-continuation of a recorded pending send, to the recorded
     *  place carried on the event. `replaces` are the older recorded attempts
     *  the relaunch supersedes. */
    data class AutoResume(val generation: ReplyGeneration, val place: ReplyPlace, val replaces: List<ReplyGeneration>, val restorable: Boolean = false) : ReplyEvent
    /**
     * Control events are data objects with no generation, so speaksFor always returns null for
     * them.
     */
    data object DraftEdited : ReplyEvent
    data object DeleteChat : ReplyEvent
}
