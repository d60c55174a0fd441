package ai.galdator.chat.search

/**
 * Stamp-and-consume handoff for search deep links. A search open deposits
 * ONE pending target and bumps [stamp]; the transcript consumes it once,
 * for the one thread it was deposited for.
 */
class TranscriptDeepLink {

    /** Deposit counter, incremented on every [deposit]. */
    var stamp: Int = 0
        /**
         * Only deposit changes it, so a repeat of an identical target still shows up as a new
         * stamp.
         */
        private set

    /** The one pending search target, if any and not yet consumed. The
     *  fraction is a position inside the message body as a fraction of the
     *  content length. */
    data class Target(
        val threadID: String,
        val messageID: String,
        val fraction: Double,
    )

    var pending: Target? = null
        private set

    /** Deposit one navigation: bumps the stamp and replaces any previous
     *  target (newest search wins; nothing queues). Non-finite fractions
     *  become 0.0, others are clamped to 0.0..1.0. */
    fun deposit(threadID: String, messageID: String, fraction: Double = 0.0) {
        // E.g. 1.7 becomes 1.0, -0.2 becomes 0.0, and NaN becomes 0.0.
        pending = Target(threadID, messageID, if (fraction.isFinite()) fraction.coerceIn(0.0, 1.0) else 0.0)
        stamp += 1
    }

    /** The pending target IF it belongs to [threadID], consumed (cleared) in
     *  the same step. A target for another thread is cleared, not
     *  returned. */
    fun consume(threadID: String): Target? {
        val target = pending
        // Cleared before the thread check, so a target for another thread never lingers.
        pending = null
        return target?.takeIf { it.threadID == threadID }
    }

    companion object {
        private const val JUNK = "\u2026" // padding marker; whitespace also counts as junk

        private fun isJunk(c: Char): Boolean = c.isWhitespace() || JUNK.indexOf(c) >= 0

        /**
         * Where the match in [snippet] sits inside [content], as a fraction
         * of the content length.
         *
         * U+0002 is removed from the snippet, and U+0001 marks the match
         * start. The snippet text, trimmed of whitespace and "…" padding, is
         * located in [content]; the match offset within the snippet (minus
         * the leading padding) is added to that position.
         *
         * Any input that cannot be located resolves to 0.0.
         */
        fun matchFraction(snippet: String, content: String): Double {
            if (content.isEmpty()) return 0.0
            // U+0002 goes first, so matchStart counts positions in the text without it.
            val clean = snippet.replace("\u0002", "")
            // Match start in clean coordinates (0 when there is no marker).
            val matchStart = clean.indexOf("\u0001")
                .let { if (it >= 0) it else 0 }
            var pocket = clean.replace("\u0001", "")
            // Trim the junk padding to find where the quoted window's TEXT
            // begins and ends.
            val first = pocket.indexOfFirst { !isJunk(it) }
            // A snippet of only padding has no text to locate.
            if (first < 0) return 0.0
            val last = pocket.indexOfLast { !isJunk(it) }
            val window = pocket.substring(first, last + 1)
            // The first occurrence wins when the window text repeats in content.
            val offset = content.indexOf(window)
            if (offset < 0) return 0.0
            // Padding chars before the window start.
            val padding = pocket.substring(0, first).length
            return ((offset + maxOf(0, matchStart - padding)).toDouble() / content.length)
                .coerceIn(0.0, 1.0)
        }
    }
}
