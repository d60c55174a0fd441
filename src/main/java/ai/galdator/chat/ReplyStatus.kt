package ai.galdator.chat

/**
 * Reply lifecycle status as persisted, keyed by [rawValue].
 */
enum class ReplyStatus(val rawValue: String) {
    INTERRUPTED("interrupted"), COMPLETE("complete"), STOPPED("stopped"),
    CUT_OFF("cutOff"), FAILED("failed"), DECRYPT_FAILED("decryptFailed");

    companion object {
        /**
         * A null or unknown raw string yields null, and reloadMarker treats null like COMPLETE, so
         * no marker is shown.
         */
        fun fromRaw(raw: String?): ReplyStatus? = entries.firstOrNull { it.rawValue == raw }

        /**
         * Load-time status→marker interpretation; null and [COMPLETE] show no marker.
         */
        fun reloadMarker(status: ReplyStatus?): ReplyMarker? = when (status) {
            null, COMPLETE -> null
            INTERRUPTED, FAILED -> ReplyMarker.DIDNT_FINISH
            STOPPED -> ReplyMarker.STOPPED
            CUT_OFF -> ReplyMarker.CUT_SHORT
            DECRYPT_FAILED -> ReplyMarker.DECRYPT_FAILED
        }
    }
}
