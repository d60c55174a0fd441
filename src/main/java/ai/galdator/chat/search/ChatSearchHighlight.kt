package ai.galdator.chat.search

import java.text.Normalizer
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Plain-text highlight: snippets wrap matches in the non-printing markers U+0001 (open) and
 * U+0002 (close). [segments] splits a snippet into runs; [plainText] is the marker-free snippet;
 * [centred] trims a long snippet so the first match comes near the start.
 *
 * [excerpt] builds a marked snippet from raw contents. It folds diacritics per char with an
 * offset map, so the excerpt keeps the original characters and the markers land in the same
 * coordinate space.
 */
object ChatSearchHighlight {
    /**
     * Any U+0001 or U+0002 already in the text is treated as a marker too.
     */
    private const val OPEN = '\u0001'
    private const val CLOSE = '\u0002'

    data class Segment(val text: String, val isMatch: Boolean)

    /** Split into highlight runs. Stray markers (open inside a match, close outside) are dropped. */
    fun segments(snippet: String): List<Segment> {
        val out = mutableListOf<Segment>()
        val buf = StringBuilder()
        var inMatch = false
        fun flush() {
            if (buf.isNotEmpty()) {
                out.add(Segment(buf.toString(), inMatch))
                buf.clear()
            }
        }
        for (ch in snippet) {
            when (ch) {
                // A second open marker inside a match is ignored, not nested.
                OPEN -> if (!inMatch) {
                    flush()
                    inMatch = true
                }
                CLOSE -> if (inMatch) {
                    flush()
                    inMatch = false
                }
                else -> buf.append(ch)
            }
        }
        flush() // text after an unclosed open marker stays a match run
        return out
    }

    /** Marker-free snippet. */
    fun plainText(snippet: String): String =
        segments(snippet).joinToString("") { it.text }

    /**
     * Trim a snippet whose first match starts after [lead] chars so that about [lead] chars of
     * context precede it. The cut moves past the first space in that context so no word is
     * split, and a leading "…" marks it unless the snippet already shows one there.
     */
    fun centred(snippet: String, lead: Int = 24): String {
        val open = snippet.indexOf(OPEN)
        // With the match at or before lead, the context is already short enough.
        if (open < 0 || open <= lead) return snippet
        val from = open - lead
        // The space must lie before the match, so the cut never eats into it. With open 30 and
        // lead 24, from is 6; a space at 10 starts the trim at 11.
        val space = snippet.indexOf(' ', from).takeIf { it in from until open }
        val start = if (space != null) space + 1 else from
        val ellipsis =
            if (snippet.startsWith("\u2026") || snippet.startsWith("\u2026", start)) "" else "\u2026"
        return ellipsis + snippet.substring(start)
    }

    /**
     * Excerpt [query] out of the first of [contents] that contains it (fold-aware, with
     * highlight markers), or `null` when none does. Up to [window] chars either side.
     */
    fun excerpt(query: String, contents: List<String>, window: Int = 60): String? {
        val q = query.trim()
        // A blank query gives null rather than matching every message.
        if (q.isEmpty()) return null
        // The needle is folded the same way as the content, so "Café" and "cafe" match.
        val needle = foldWithMap(q).folded
        for (content in contents) {
            val f = foldWithMap(content)
            val idx = f.folded.indexOf(needle)
            if (idx < 0) continue
            // origin maps folded indices back to original ones. For "Café au lait" and "cafe", idx
            // 0 gives start 0 and end origin[3]+1 = 4.
            val start = f.origin[idx]
            val end = f.origin[idx + needle.length - 1] + 1
            val winStart = max(0, start - window)
            val winEnd = min(content.length, end + window)
            val head = (if (winStart == 0) "" else "\u2026") + content.substring(winStart, start)
            val mid = content.substring(start, end)
            val tail = content.substring(end, winEnd) + (if (winEnd != content.length) "\u2026" else "")
            return "$head${OPEN}$mid${CLOSE}$tail"
        }
        return null
    }

    private class Folded(val folded: String, val origin: IntArray)

    private fun foldWithMap(s: String): Folded {
        val out = StringBuilder()
        val origin = mutableListOf<Int>()
        for (i in s.indices) {
            // A combining mark stored as its own char folds to nothing, so precomposed and
            // decomposed letters match alike.
            val piece = Normalizer.normalize(s[i].toString(), Normalizer.Form.NFD)
                .filter { Character.getType(it) != Character.NON_SPACING_MARK.toInt() }
                .lowercase(Locale.ROOT)
            for (ch in piece) {
                out.append(ch)
                origin.add(i)
            }
        }
        return Folded(out.toString(), origin.toIntArray())
    }
}
