package ai.galdator.app

/**
 * The waits a dispatched reply can be in, before a token exists — which one the status line is saying right now. Presentation only.
 */
internal enum class PendingReplyPhase {
    /**
     * Parked on the gate, behind another dispatch that holds the device.
     */
    WAITING_FOR_VERIFICATION,

    /** On the wire and waiting on the first token. */
    THINKING,
    /** Still waiting on the first token, for longer than usual. */
    THINKING_HARDER,

    /** The pipeline has published a load line — naming what it is loading is more informative than anything else the line can say. */
    LOADING_MODEL,
    /**
     * This semicolon closes the constant list so the companion object can follow.
     */
    ;

    /**
     * The phase to show, read off three signals the call site already owns. In order: a non-null
     * [loadLine] wins, then [gateWaiting], then [thinkingHarder]; [THINKING] is the floor.
     */
    companion object {
        fun of(gateWaiting: Boolean, loadLine: String?, thinkingHarder: Boolean): PendingReplyPhase = when {
            // Checked first: a published load line is shown even while the gate is also waiting or
            // the wait has run long.
            loadLine != null -> LOADING_MODEL
            gateWaiting -> WAITING_FOR_VERIFICATION
            thinkingHarder -> THINKING_HARDER
            else -> THINKING
        }
    }
}
