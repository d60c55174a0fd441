package ai.galdator.inference

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A single source the assistant consulted to ground its answer.
 */
@Serializable
data class GroundingSource(
    val url: String,
    val domain: String,
    val title: String,
    val snippet: String = "",
) {
    /**
     * Two sources with the same URL share an id.
     */
    val id: String get() = url

    /**
     * Snippet for UI display: empty when the snippet is structured data, otherwise the
     * snippet unchanged.
     */
    val displaySnippet: String
        get() = if (isStructuredData(snippet)) "" else snippet

    companion object {
        /**
         * encodeDefaults keeps an empty snippet in the output, and ignoreUnknownKeys lets decoding
         * accept extra fields.
         */
        private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
        private val listSerializer = ListSerializer(serializer())

        fun encodeList(sources: List<GroundingSource>): String =
            json.encodeToString(listSerializer, sources)

        fun decodeList(text: String?): List<GroundingSource> {
            if (text == null) return emptyList()
            // Null or malformed text gives an empty list rather than throwing.
            return runCatching { json.decodeFromString(listSerializer, text) }.getOrNull() ?: emptyList()
        }

        // JSON-LD metadata keys dropped when flattening structured data.
        private val skipKeys = setOf("@context", "@type", "@graph", "headers", "caption")

        // Fallback fragment grabber for blobs too truncated to parse.
        private val salvagePattern = Regex(
            """"(?:headline|articleBody|description|name|title)"\s*:\s*"((?:[^"\\]|\\.)*)"""",
        )

        /** True when the snippet is JSON-LD/microdata rather than readable text. */
        fun isStructuredData(text: String): Boolean {
            val trimmed = text.trim()
            if (trimmed.isEmpty()) return false
            // A leading brace or bracket is enough to count as structured, even if parsing later
            // fails.
            return trimmed.first() == '{' || trimmed.first() == '[' ||
                trimmed.contains("\"@type\":") || trimmed.contains("\"@graph\":") ||
                trimmed.startsWith("\"@")
        }

        /**
         * Readable form of a snippet: prose passes through; structured data is stripped
         * to its prose fields only (@-keys, `headers`, and image `caption` blocks are
         * dropped); truncated blobs are scraped fragment-by-fragment.
         */
        fun readableSnippet(text: String): String {
            val trimmed = text.trim()
            if (trimmed.isEmpty()) return ""
            if (!isStructuredData(trimmed)) return trimmed
            return try {
                // Text that looks structured but will not parse, such as a truncated blob, falls
                // back to regex scraping.
                flatten(json.parseToJsonElement(trimmed))
            } catch (e: Exception) {
                salvageFragments(trimmed)
            }
        }

        /**
         * Keys are sorted so the output order does not depend on the source key order, e.g.
         * {"name":"A","description":"B"} gives "description: B; name: A".
         */
        private fun flatten(node: JsonElement): String = when (node) {
            is JsonObject -> node.keys.sorted()
                .filter { it !in skipKeys }
                .mapNotNull { key ->
                    flatten(node.getValue(key)).takeIf { it.isNotEmpty() }?.let { "$key: $it" }
                }
                .joinToString("; ")
            is JsonArray -> node.mapNotNull { flatten(it).takeIf { s -> s.isNotEmpty() } }.joinToString("; ")
            is JsonNull -> ""
            is JsonPrimitive -> node.content.trim()
        }

        private fun salvageFragments(text: String): String =
            salvagePattern.findAll(text)
                .map {
                    // Only the \/ and \" escapes are undone; other escape sequences stay as
                    // written.
                    it.groupValues[1].replace("\\/", "/").replace("\\\"", "\"").trim()
                }
                .filter { it.isNotEmpty() }
                .joinToString("; ")

        /**
         * Returns the sources cited as inline markdown links (`[Name](url)`) in [output],
         * with snippets re-attached from the matching gathered sources; when the output
         * contains no markdown links, returns every gathered source.
         */
        fun citedOrAll(output: String, grounding: List<GroundingSource>): List<GroundingSource> {
            val cited = BraveWebSearchTool.parseMarkdownLinks(output)
            // With no markdown links, the gathered list is returned unchanged.
            if (cited.isEmpty()) return grounding
            val byUrl = LinkedHashMap<String, String>()
            // putIfAbsent keeps the first gathered snippet when a URL repeats.
            grounding.forEach { byUrl.putIfAbsent(it.url, it.snippet) }
            return cited.map { src ->
                val snippet = byUrl[src.url].orEmpty()
                // The cited source keeps the title from its link; only the snippet is taken from
                // the gathered source.
                if (snippet.isEmpty()) src else src.copy(snippet = snippet)
            }
        }

        /** Nullable JSON form of the sources; null when the list is empty or encoding fails. */
        fun encodedJSON(sources: List<GroundingSource>): String? =
            if (sources.isEmpty()) null
            else try { json.encodeToString(listSerializer, sources) } catch (e: Exception) { null }
    }
}
