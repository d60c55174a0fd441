package ai.galdator.inference

/**
 * Which tool-call markup a model emits.
 *
 * Each case owns its start markers and closing marker so the
 * streaming/completion paths need no per-format branching.
 */
enum class ToolCallFormat {
    /** `<tool_call>{json}</tool_call>` — angle-bracket tool calls. */
    ANGLE_BRACKET,

    /** ` ```tool_code\nfoo(q="x")\n``` ` — fenced tool_code calls. */
    GEMMA_TOOL_CODE;

    /** Start marker(s) that signal a call. */
    val markers: List<String>
        get() = when (this) {
            ANGLE_BRACKET -> listOf("<tool_call>")
            GEMMA_TOOL_CODE -> listOf("```tool_code")
        }

    /** Marker that closes a call. */
    val closingMarker: String
        get() = when (this) {
            ANGLE_BRACKET -> "</tool_call>"
            GEMMA_TOOL_CODE -> "```"
        }

    /** Parse calls from a completed generation. */
    fun parse(content: String, tools: List<RecoveryToolSpec>): Map<Int, ToolCallState> =
        when (this) {
            ANGLE_BRACKET -> AngleBracketToolCalls.parse(content, tools)
            GEMMA_TOOL_CODE -> GemmaToolCode.parse(content)
        }

    /**
     * These lists are built once from `entries`, so they follow declaration order.
     */
    companion object {
        /** Union of all start markers across formats. */
        val allMarkers: List<String> = entries.flatMap { it.markers }

        /** (start, closing) pairs across all formats. */
        val markerPairs: List<Pair<String, String>> =
            entries.flatMap { fmt -> fmt.markers.map { it to fmt.closingMarker } }

        /** Length of the longest start marker, or 1 when there are none. */
        val maxMarkerLength: Int =
            allMarkers.maxOfOrNull { it.length } ?: 1

        /** The first format whose marker appears in [content] and that yields calls wins. */
        fun parseAny(content: String, tools: List<RecoveryToolSpec>): Map<Int, ToolCallState> {
            // Formats are tried in declaration order, so ANGLE_BRACKET wins when both kinds of
            // marker appear.
            for (fmt in entries) {
                for (m in fmt.markers) {
                    if (m in content) {
                        val parsed = fmt.parse(content, tools)
                        if (parsed.isNotEmpty()) return parsed
                        // Once a format's marker is found but parsing yields nothing, its other
                        // markers are skipped and the next format is tried.
                        break
                    }
                }
            }
            // Reached when no marker occurs in the content, or when every format whose marker
            // occurs yields no calls.
            return emptyMap()
        }
    }
}
