package ai.galdator.inference

import java.net.URI
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Parser for Brave Answers' embedded citation/usage blocks. The answer text interleaves
 * `<citation>{json}</citation>` and `<usage>{json}</usage>` elements with the visible prose. They're
 * stripped from the visible text and the citations surfaced as [GroundingSource]s.
 *
 * Tag text that hasn't closed yet is withheld from [Split.visible] so a `<citation>` still streaming
 * in never shows up as raw markup. A malformed citation payload is skipped instead of throwing.
 */
internal object BraveAnswersFormat {

    /** Answer text with all tags removed, and the citations pulled out. */
    data class Split(val visible: String, val sources: List<GroundingSource>)

    /**
     * Remove all complete `<citation>…</citation>` and `<usage>…</usage>` blocks from [text],
     * returning the visible prose and the citations found. An open tag with no close (still
     * streaming) and any trailing partial opening tag are withheld from [Split.visible].
     */
    fun split(text: String): Split {
        /**
         * Text with no '<' can hold neither a tag nor a partial one.
         */
        if ('<' !in text) return Split(text, emptyList())

        var remaining = text
        val visible = StringBuilder()
        val rawCitations = mutableListOf<String>()

        while (true) {
            val open = nextOpen(remaining) ?: break
            visible.append(remaining, 0, open.index)
            val afterOpen = remaining.substring(open.index + open.opening.length)
            val closeAt = afterOpen.indexOf(open.closing)
            // Everything after the unclosed tag is dropped, including any later complete blocks;
            // they come back once the tag closes.
            if (closeAt < 0) {
                // Tag still streaming: everything it owns is withheld until it closes.
                return Split(visible.toString(), parseCitations(rawCitations))
            }
            if (open.opening == CITATION_OPEN) rawCitations.add(afterOpen.substring(0, closeAt))
            remaining = afterOpen.substring(closeAt + open.closing.length)
        }

        // Withhold a trailing, not-yet-complete opening tag (`<`, `<ci`, `<citation`, …).
        val partial = trailingPartialTag(remaining)
        if (partial != null) visible.append(remaining, 0, partial) else visible.append(remaining)
        return Split(visible.toString(), parseCitations(rawCitations))
    }

    /** Decode citation payloads into [GroundingSource]s, deduping by URL and skipping malformed ones. */
    fun parseCitations(payloads: List<String>): List<GroundingSource> {
        val seen = HashSet<String>()
        val out = mutableListOf<GroundingSource>()
        for (payload in payloads) {
            val citation = runCatching { citationJson.decodeFromString(Citation.serializer(), payload) }.getOrNull()
            val url = citation?.url?.takeIf { it.isNotEmpty() } ?: continue
            // The first citation for a URL is kept and order is preserved; later duplicates, and
            // their snippets, are ignored.
            if (!seen.add(url)) continue
            out.add(
                GroundingSource(
                    url,
                    // The host without "www." stands in as the title, falling back to the URL.
                    hostOf(url)?.replace("www.", "") ?: url,
                    "",
                    citation.snippet ?: "",
                ),
            )
        }
        return out
    }

    private const val CITATION_OPEN = "<citation>"
    private val BLOCKS = listOf(CITATION_OPEN to "</citation>", "<usage>" to "</usage>")

    /**
     * Unknown fields in a citation payload are ignored instead of failing its decode.
     */
    private val citationJson = Json { ignoreUnknownKeys = true }

    @Serializable
    data class Citation(
        val url: String? = null,
        val snippet: String? = null,
        val number: Int? = null,
        val favicon: String? = null,
        val start_index: Int? = null,
        val end_index: Int? = null,
    )

    /**
     * A malformed URL throws and becomes null, and a URI without a host yields null; both fall
     * back to the URL as the title.
     */
    private fun hostOf(url: String): String? = runCatching { URI(url).host }.getOrNull()

    /** The earliest opening tag in [text], as its open/close pair and position, or null. */
    private fun nextOpen(text: String): Open? {
        var best: Open? = null
        for ((opening, closing) in BLOCKS) {
            val at = text.indexOf(opening)
            if (at < 0) continue
            // The earliest opening tag wins, so a "<citation>" inside a usage payload is dropped
            // with that payload and never parsed.
            if (best == null || at < best.index) best = Open(opening, closing, at)
        }
        return best
    }

    private class Open(val opening: String, val closing: String, val index: Int)

    /** Index where a trailing, not-yet-complete opening tag begins, or null if the tail isn't one. */
    private fun trailingPartialTag(text: String): Int? {
        /**
         * Only the last '<' is checked, so an earlier '<' in the prose, as in "a < b", stays
         * visible.
         */
        val lt = text.lastIndexOf('<')
        if (lt < 0) return null
        val tail = text.substring(lt)
        /**
         * The tail is a strict prefix of an opening tag here, since a full opening tag would
         * already have been found by nextOpen. For example, "<ci" and "<" are withheld, but "<b"
         * is shown.
         */
        return if (BLOCKS.any { it.first.startsWith(tail) }) lt else null
    }
}
