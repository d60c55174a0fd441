package ai.galdator.inference

/**
 * historyImages carries one list per history turn, and its empty default gives no turn any images;
 * requestImages counts every image this request carries.
 */
data class LocalConversationSpec(
    val systemMessage: String?,
    val history: List<Pair<LocalRole, String>>,
    val tools: List<BridgedTool>,
    val userText: String,
    val maxOutputTokens: Int,
    val enableThinking: Boolean,
    /** The images riding on this turn, as raw bytes. */
    val userImages: List<ByteArray> = emptyList(),
    /** Images attached to earlier turns, one list per history turn. */
    val historyImages: List<List<ByteArray>> = emptyList(),
) {
    /** Images this request carries: this turn's plus every earlier turn's. */
    val requestImages: Int get() = userImages.size + historyImages.sumOf { it.size }

    companion object {
        /**
         * This limit applies to a single turn. requestImages sums all turns, so one request can
         * carry more than this.
         */
        const val MAX_IMAGES_PER_TURN = 10
    }
}
