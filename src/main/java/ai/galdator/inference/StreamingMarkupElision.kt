/*
 * Filters streamed text so that spans between an opening and closing tool-call marker never reach
 * the caller. Each chunk passes through a two-state machine: while forwarding it looks for the
 * earliest opener, and while suppressing it looks for that opener's close. Markers split across
 * chunks are handled by carrying a short held-back suffix into the next call. finish() must be
 * called after the last chunk to release that suffix.
 */
package ai.galdator.inference

class StreamingMarkupElision(private val enabled: Boolean = true) {

    /**
     * Concatenation of every string returned by append and finish.
     */
    var visibleContent = ""
        private set

    var markerSeen = false
        private set

    val isSuppressing: Boolean get() = state is State.Suppressing

    private sealed interface State {
        data object Forwarding : State
        data class Suppressing(val close: String) : State
    }

    private var state: State = State.Forwarding
    private var heldBack = ""   // forwarding: possible partial marker at the end of the input
    private var suppressedTail = "" // last chars consumed only to detect a split close

    /**
     * When disabled, chunks pass through unchanged but are still recorded in visibleContent.
     */
    fun append(chunk: String): String {
        if (!enabled) {
            visibleContent += chunk
            return chunk
        }
        val forwarded = elide(chunk)
        visibleContent += forwarded
        return forwarded
    }

    /**
     * Only a held-back suffix in the forwarding state is released; an unclosed suppressed span is
     * dropped with everything after its opener.
     */
    fun finish(): String {
        if (state is State.Forwarding && heldBack.isNotEmpty()) {
            val tail = heldBack
            heldBack = ""
            visibleContent += tail
            return tail
        }
        return ""
    }

    private fun elide(chunk: String): String {
        val out = StringBuilder()
        var rest = when (state) {
            is State.Forwarding -> { val v = heldBack + chunk; heldBack = ""; v }
            is State.Suppressing -> { val v = suppressedTail + chunk; suppressedTail = ""; v }
        }
        while (rest.isNotEmpty()) {
            when (val s = state) {
                is State.Forwarding -> {
                    // Scans every pair and keeps the earliest opener; on equal positions the pair
                    // listed first wins because the comparison is strict.
                    var open = ""; var close = ""; var found = -1
                    for ((o, c) in ToolCallFormat.markerPairs) {
                        val i = rest.indexOf(o)
                        if (i >= 0 && (found < 0 || i < found)) {
                            open = o; close = c; found = i
                        }
                    }
                    if (found >= 0) {
                        out.append(rest, 0, found)
                        rest = rest.substring(found + open.length)
                        state = State.Suppressing(close)
                        markerSeen = true
                        continue
                    }
                    // For a hypothetical marker "<ab>", input "x<a" emits "x" and holds "<a" until
                    // the next chunk shows whether the marker completes.
                    val hold = markerPrefixHoldback(rest)
                    out.append(rest, 0, rest.length - hold.length)
                    heldBack = hold
                    return out.toString()
                }
                is State.Suppressing -> {
                    val i = rest.indexOf(s.close)
                    if (i < 0) {
                        // Keeping close.length minus one characters lets a close split across
                        // chunks match next time: a 5-character close keeps 4, and a 1-character
                        // close keeps none.
                        suppressedTail = rest.takeLast(maxOf(0, s.close.length - 1))
                        return out.toString()
                    }
                    // Text after the close loops back into forwarding, so several marked spans in
                    // one chunk are all removed.
                    rest = rest.substring(i + s.close.length)
                    state = State.Forwarding
                }
            }
        }
        return out.toString()
    }

    companion object {
        /**
         * Returns the longest suffix of s that is a proper prefix of some marker, checking lengths
         * from maxMarkerLength minus one down to 1, or an empty string if none matches.
         */
        internal fun markerPrefixHoldback(s: String): String {
            val maxCheck = minOf(s.length, ToolCallFormat.maxMarkerLength - 1)
            for (n in maxCheck downTo 1) {
                val suffix = s.takeLast(n)
                if (ToolCallFormat.allMarkers.any { it.length > n && it.startsWith(suffix) }) {
                    return suffix
                }
            }
            return ""
        }
    }
}
