/*
 * Raw string values for why a generation ended; fromRaw returns null for null or unknown strings.
 */
package ai.galdator.chat

/**
 * Why a generation ended.
 */
enum class FinishReason(
    val rawValue: String,
) {
    STOP("stop"),
    LENGTH("length"),
    CONTENT_FILTER("contentFilter"),
    NONE("none"),
    ;

    companion object {
        fun fromRaw(raw: String?): FinishReason? = entries.firstOrNull { it.rawValue == raw }
    }
}
