package ai.galdator.inference

/**
 * The text-only follow-up fast path. When a conversation's next turn has the same system
 * message, tools, output cap and thinking setting, and its history is exactly the
 * transcript the kept conversation has already seen, the engine conversation need not be
 * rebuilt and the whole transcript re-fed.
 *
 * Only a completed, tool-run-free answer is kept. Anything unexpected rebuilds.
 */
object ConversationReuse {
    /**
     * True when [spec] is a genuine follow-up of [kept]: same system message, tool set,
     * output cap and thinking setting, and the kept transcript equals the dispatched
     * history exactly. Image-bearing turns never reuse.
     */
    fun canReuse(kept: KeptConversation?, spec: LocalConversationSpec): Boolean =
        kept != null &&
            kept.systemMessage == spec.systemMessage &&
            kept.toolDescriptions == spec.tools.map { it.descriptionJson } &&
            kept.maxOutputTokens == spec.maxOutputTokens &&
            kept.enableThinking == spec.enableThinking &&
            kept.transcript == spec.history &&
            reusable(spec.requestImages)

    /**
     * The conversation to park after a turn, or null when a follow-up could not
     * continue it: the turn did not complete, tools ran, thinking was on, the answer is
     * empty, or the turn carried images. [rawAnswer] is the model's unsanitised reply,
     * recorded as the model turn of the kept transcript.
     */
    fun afterTurn(
        spec: LocalConversationSpec,
        rawAnswer: String,
        toolsRan: Int,
        completed: Boolean,
    ): KeptConversation? {
        // Kept conversations always have thinking off, so a follow-up with thinking on never
        // matches in canReuse.
        if (!completed || toolsRan > 0 || spec.enableThinking || rawAnswer.isEmpty() ||
            !reusable(spec.requestImages)
        ) {
            return null
        }
        // A follow-up reuses only if its history equals this list exactly: the prior history, then
        // the user turn, then the raw answer, in that order.
        return KeptConversation(
            systemMessage = spec.systemMessage,
            toolDescriptions = spec.tools.map { it.descriptionJson },
            maxOutputTokens = spec.maxOutputTokens,
            enableThinking = spec.enableThinking,
            transcript = spec.history +
                (LocalRole.USER to spec.userText) +
                (LocalRole.MODEL to rawAnswer),
        )
    }

    /**
     * Any image count above zero rebuilds the conversation.
     */
    fun reusable(requestImages: Int): Boolean = requestImages == 0
}
