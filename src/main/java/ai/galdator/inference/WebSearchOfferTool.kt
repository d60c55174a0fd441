package ai.galdator.inference

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * `web_search` for a provider chat.
 *
 * There is NO search backend here: a non-empty query is handed to
 * [onUnconfiguredSearch] and the search policy text is returned.
 * Malformed arguments count as an empty query.
 */
class WebSearchOfferTool(
    /**
     * Receives a search query that needs operator confirmation. When null,
     * only the policy string is returned.
     */
    var onUnconfiguredSearch: ((query: String) -> Unit)? = null,
) : Tool {

    override val name = "web_search"

    override val description =
        "Search the web for current information."

    override val parametersSchema =
        """{"type":"object","properties":{"query":{"type":"string","description":"The search query."}},"required":["query"]}"""

    override suspend fun execute(argumentsJson: String): String {
        // Malformed JSON, a missing "query" or a non-primitive value all throw or yield null, and
        // so become an empty query. The query is capped at 400 characters.
        val query = runCatching {
            Json.parseToJsonElement(argumentsJson).jsonObject["query"]?.jsonPrimitive?.content
        }.getOrNull().orEmpty().take(400)
        if (query.isEmpty()) return "[BraveWebSearchTool] Empty query — skipping search."
        // Fires only for a non-empty query. The policy text is returned whether or not a callback
        // is set.
        onUnconfiguredSearch?.invoke(query)
        return BraveWebSearchTool.SEARCH_POLICY
    }
}
