package ai.galdator.inference

/**
 * Strips inline thought spans delimited by `<|channel>` ... `<channel|>` from streamed
 * model output. Thought text is dropped, not kept.
 */
internal class InlineThoughtFilter {

    private var inThought = false
    private var buf = ""

    /**
     * Feed a streamed [text] piece and get back the user-visible prose extracted so far
     * (thought spans dropped). Call [finish] once after the stream ends to flush.
     */
    fun append(text: String): String {
        buf += text
        val out = StringBuilder()
        // Loops so that several thought spans within one piece are all handled.
        while (true) {
            if (inThought) {
                val endIdx = buf.indexOf(CLOSE)
                if (endIdx >= 0) {
                    buf = buf.substring(endIdx + CLOSE.length)
                    inThought = false
                } else {
                    // Keep a tail that might still grow into a partial `<channel|>`;
                    // everything else is thought body and gets dropped.
                    buf = buf.takeLast(CLOSE.length - 1)
                    break
                }
            } else {
                val openIdx = buf.indexOf(OPEN)
                if (openIdx >= 0) {
                    out.append(buf, 0, openIdx)
                    buf = buf.substring(openIdx + OPEN.length)
                    inThought = true
                } else {
                    // Hold back a tail that might still grow into a partial `<|channel>`.
                    val holdBack = heldPrefix(buf)
                    // E.g. buf "Hi <|cha" gives holdBack 5, so "Hi " is emitted and "<|cha" waits
                    // for more text.
                    out.append(buf, 0, buf.length - holdBack)
                    buf = buf.takeLast(holdBack)
                    break
                }
            }
        }
        return out.toString()
    }

    /** Call once after the model finishes. Returns the remaining visible content. */
    fun finish(): String {
        // A thought span never closed by the end of the stream is dropped entirely.
        val result = if (inThought) "" else buf
        buf = ""
        return result
    }

    private companion object {
        const val OPEN = "<|channel>"
        const val CLOSE = "<channel|>"

        /** Length of the longest suffix of [text] that is a prefix of [OPEN] (max 9). */
        fun heldPrefix(text: String): Int {
            // 9 is OPEN.length - 1, because a complete OPEN would already have been found by
            // indexOf.
            val maxCheck = minOf(9, text.length)
            for (len in maxCheck downTo 1) {
                if (OPEN.startsWith(text.takeLast(len))) return len
            }
            return 0
        }
    }
}
