package ai.galdator.chat

/**
 * Lifecycle of one assistant reply. [status] maps a state to its durable [ReplyStatus];
 * [isLive]/[isTerminal] split running from finished states, [isEngineLive] narrows to the
 * states driven by the engine; [marker] maps a state to its row marker.
 */
enum class ReplyState(val rawValue: String) {
    /**
     * IDLE is neither live nor terminal, because isTerminal excludes it by name. A row in this
     * state shows neither the pulse nor content.
     */
    IDLE("idle"),
    GATING("gating"),
    AWAITING_CONFIRM("awaitingConfirm"),
    REQUESTING("requesting"),
    STREAMING("streaming"),
    TOOL_RUNNING("toolRunning"),
    COMPLETE("complete"),
    STOPPED("stopped"),
    CUT_OFF("cutOff"),
    FAILED("failed"),
    DECRYPT_FAILED("decryptFailed"),
    INTERRUPTED("interrupted"),
    /**
     * RESTORED, DISCARDED and RETURNED count as terminal but have no status or marker, and they
     * drop the accumulated text.
     */
    RESTORED("restored"),
    DISCARDED("discarded"),
    RETURNED("returned");

    /**
     * Non-terminal states, including gate/confirm. Use [isEngineLive] to gate engine-polling.
     */
    val isLive: Boolean get() = this in LIVE

    /** A finished reply — the row shows content/marker, not the pulse. */
    val isTerminal: Boolean get() = this != IDLE && !isLive

    /**
     * Subset of the live states driven by the engine. Excludes [GATING] and [AWAITING_CONFIRM].
     */
    val isEngineLive: Boolean get() = this in ENGINE_LIVE

    /**
     * Status this state durably maps to for persistence; null for states without one.
     */
    val status: ReplyStatus? get() = when (this) {
        COMPLETE -> ReplyStatus.COMPLETE
        STOPPED -> ReplyStatus.STOPPED
        CUT_OFF -> ReplyStatus.CUT_OFF
        FAILED -> ReplyStatus.FAILED
        DECRYPT_FAILED -> ReplyStatus.DECRYPT_FAILED
        INTERRUPTED -> ReplyStatus.INTERRUPTED
        else -> null
    }

    /**
     * The marker shown for this state; null for states without one.
     */
    val marker: ReplyMarker? get() = when (this) {
        // FAILED has no live marker here, yet ReplyStatus.reloadMarker gives it DIDNT_FINISH. A
        // failed row therefore shows a marker only after reload.
        STOPPED -> ReplyMarker.STOPPED
        CUT_OFF -> ReplyMarker.CUT_SHORT
        DECRYPT_FAILED -> ReplyMarker.DECRYPT_FAILED
        INTERRUPTED -> ReplyMarker.DIDNT_FINISH
        else -> null
    }

    /** Terminal states that keep the accumulated text. */
    internal val keepsText: Boolean get() = this in KEEPS_TEXT

    private companion object {
        /**
         * Non-terminal states. [AWAITING_CONFIRM] is included alongside the engine-driven ones.
         */
        val LIVE = setOf(GATING, AWAITING_CONFIRM, REQUESTING, STREAMING, TOOL_RUNNING)
        /** Subset driven by the engine. */
        val ENGINE_LIVE = setOf(REQUESTING, STREAMING, TOOL_RUNNING)
        /**
         * FAILED and DECRYPT_FAILED are left out, so those replies lose their accumulated text.
         */
        val KEEPS_TEXT = setOf(COMPLETE, STOPPED, CUT_OFF, INTERRUPTED)
    }
}
