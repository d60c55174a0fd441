package ai.galdator.inference

/**
 * One completed tool call shown in the conversation: the tool name, its
 * arguments, and the exact tool-result payload that was sent back to the model.
 */
data class ToolCallRecord(
    /** Tool name, e.g. `"web_search"`. */
    val name: String,
    /** The tool arguments as a JSON-ish string, e.g. `{"query":"electra"}`. */
    val arguments: String,
    /** The exact tool-result payload. */
    val result: String,
) {
    companion object {
        /** Max result characters rendered verbatim. */
        const val DISPLAY_CAP = 1500
    }

    /** The result text for display, truncated to [DISPLAY_CAP] characters with a note. */
    val displayResult: String
        get() = if (result.length > DISPLAY_CAP) {
            // The note is appended after the cap, so the displayed text is longer than
            // DISPLAY_CAP. For example, a 4000-char result shows 1500 chars plus "1500 of 4000
            // chars".
            result.take(DISPLAY_CAP) +
                "\n… [display truncated — $DISPLAY_CAP of ${result.length} chars; copy has the full payload]"
        } else {
            // A result of exactly DISPLAY_CAP characters is shown whole.
            result
        }
}
