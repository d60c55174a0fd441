package ai.galdator.app

/**
 * Predicates for what an assistant bubble draws while its reply is streaming.
 */
object ReplyPlaceholder {
    /**
     * Whether the "thinking…" label is drawn: only while streaming, with a
     * placeholder, no thinking text and no answer yet.
     */
    fun shown(streaming: Boolean, hasPlaceholder: Boolean, thinking: String?, shownAnswer: String?): Boolean =
        streaming && hasPlaceholder && thinking == null && shownAnswer.isNullOrEmpty()

    /**
     * Whether the reply body is drawn at all. It is hidden while streaming when
     * there is thinking text but no answer yet.
     */
    fun bodyShown(streaming: Boolean, thinking: String?, shownAnswer: String): Boolean =
        !streaming || thinking == null || shownAnswer.isNotEmpty()
}
