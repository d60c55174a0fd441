package ai.galdator.chat

/** Where a reply runs: remotely or on the device. */
enum class ReplyPlace(val rawValue: String) {
    REMOTE("remote"),
    LOCAL("local");

    companion object {
        /**
         * A null or unknown raw value yields null rather than a default.
         */
        fun fromRaw(raw: String?): ReplyPlace? = entries.firstOrNull { it.rawValue == raw }
    }
}
