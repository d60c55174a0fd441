package ai.galdator.app

/**
 * The chat view's half of mid-flight re-verification, as a pure state machine. Any user
 * navigation that can cover the UI must call [raised] so a re-verification that was started
 * before it no longer applies.
 */
class ReverifyGate {
    /**
     * Only ever increases, so a token matches just while no raised() has happened since it was
     * taken.
     */
    private var epoch = 0

    /** Call before navigation that may cover the UI. Harmless false positives are fine. */
    fun raised() { epoch++ }

    /** Token for the engine call, so its result applies only if nothing raised since. */
    fun tapped(): Int = epoch

    /**
     * What to do once a re-verification lands on the tapped token. A stale token or a
     * missing result does nothing.
     */
    fun then(
        after: ChatViewModel.AfterReverify?,
        tappedOn: Int,
        gatedRetry: Boolean,
    ): Then {
        // Checked before the result, so any raised() between tapped() and now discards even a
        // BLOCKED or ASK outcome.
        if (epoch != tappedOn) return Then.NOTHING
        return when (after) {
            null -> Then.NOTHING
            ChatViewModel.AfterReverify.BLOCKED -> Then.SHOW_BLOCKED
            ChatViewModel.AfterReverify.ASK -> Then.SHOW_ASK
            // GO resends the gated retry when there is one; otherwise it sends from the composer.
            ChatViewModel.AfterReverify.GO ->
                if (gatedRetry) Then.RESEND_RETRY else Then.SEND_COMPOSER
        }
    }

    /** Which consumer acts once a pending re-verification resolves with [ChatViewModel.AfterReverify]. */
    enum class Then { SHOW_BLOCKED, SHOW_ASK, RESEND_RETRY, SEND_COMPOSER, NOTHING }
}
