package ai.galdator.inference

/**
 * Strips tool-call markup a model left in its final answer as plain text — a call no parser
 * recovered, or a stray marker — so it never reaches the reader.
 */
object ToolMarkupContainment {
    /** The answer without the markup, and each fragment that was cut out. */
    data class Result(val clean: String, val removed: List<String>)

    /** An opener up to its closing marker (or the end of an unclosed call), per known format. */
    private val blocks: List<Regex> = ToolCallFormat.markerPairs.map { (open, close) ->
        Regex(Regex.escape(open) + "[\\s\\S]*?(?:" + Regex.escape(close) + "|$)")
    }

    /** Closing markers left without their opener. */
    private val strayClosers = Regex("</tool_call>")

    fun sanitize(text: String): Result {
        val removed = ArrayList<String>()
        var clean = text
        for (pattern in blocks + strayClosers) {
            clean = pattern.replace(clean) { match ->
                removed += match.value
                ""
            }
        }
        // Only text that lost markup is trimmed; an untouched answer is returned as it came.
        return Result(if (removed.isEmpty()) text else clean.trim(), removed)
    }
}
