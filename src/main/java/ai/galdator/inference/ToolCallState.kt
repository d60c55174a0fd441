package ai.galdator.inference

/**
 * Accumulator for a streamed tool call: its id, name and argument text.
 */
data class ToolCallState(
    val id: String = "",
    val name: String = "",
    val arguments: String = "",
)
