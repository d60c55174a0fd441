/*
 * Splits model output into a thinking part and an answer part, recognising two opener styles and
 * using whichever appears first. parse works on complete or partial text, and mayBeginOpener tells
 * whether text so far could still grow into an opener.
 */
package ai.galdator.inference

object ThinkingContentParser {
    const val THINK_OPEN = "<think>"
    const val THINK_CLOSE = "</think>"
    const val CHANNEL_OPEN = "<|channel>thought"
    const val CHANNEL_CLOSE = "<channel|>"

    data class Parsed(val thinking: String?, val answer: String?)

    fun parse(content: String): Parsed {
        val thinkStart = content.indexOf(THINK_OPEN)
        val channelStart = content.indexOf(CHANNEL_OPEN)

        /**
         * When both openers occur, the earlier one wins; with neither, the whole trimmed content
         * is the answer and thinking is null.
         */
        val (start, open, close) = when {
            thinkStart >= 0 && (channelStart < 0 || thinkStart < channelStart) ->
                Triple(thinkStart, THINK_OPEN, THINK_CLOSE)
            channelStart >= 0 -> Triple(channelStart, CHANNEL_OPEN, CHANNEL_CLOSE)
            else -> return Parsed(null, content.trim())
        }

        val afterOpen = start + open.length
        val end = content.indexOf(close, afterOpen)
        if (end < 0) {
            // Unterminated block: everything after the opener is thinking, no answer yet.
            return Parsed(content.substring(afterOpen).trim(), null)
        }
        val thinking = content.substring(afterOpen, end).trim()
        val answer = content.substring(end + close.length).trim()
        /**
         * An empty answer after the close becomes null, so callers cannot tell it apart from the
         * unterminated case by answer alone.
         */
        return Parsed(thinking, answer.ifEmpty { null })
    }

    /**
     * Whether [content], ignoring leading whitespace, is a non-empty proper prefix of a thinking
     * opener.
     */
    fun mayBeginOpener(content: String): Boolean {
        // A complete opener returns false here because of the length checks; only strict prefixes
        // count.
        val trimmed = content.trimStart()
        if (trimmed.isEmpty()) return false
        return (trimmed.length < THINK_OPEN.length && THINK_OPEN.startsWith(trimmed)) ||
            (trimmed.length < CHANNEL_OPEN.length && CHANNEL_OPEN.startsWith(trimmed))
    }
}
