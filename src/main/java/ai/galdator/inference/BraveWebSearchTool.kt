/*
 * Runs a web search for a model and returns the results as text it can read. execute parses the
 * JSON tool arguments, call caps and checks the query, and fetchContext builds a GET with budgeted
 * token and URL limits, sends it through the swappable fetch function, decodes the JSON reply and
 * renders it as numbered source blocks followed by a citation request. A non-200 status, a
 * transport failure, an unreadable body and an empty rendering each become an LlmError. The
 * companion holds the shared pieces: the mutable endpoint, a key checker, parsers that rebuild
 * GroundingSource lists from rendered blocks or markdown links, and the default OkHttp fetch.
 */
package ai.galdator.inference

import ai.galdator.providers.DisclosurePolicy
import ai.galdator.providers.GaldatorHttp
import java.net.URI
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/// Brave Web Search backed by the LLM Context endpoint
/// (/res/v1/llm/context), which returns extracted page text shaped
/// for an LLM to read. Results are rendered as numbered <source>
/// blocks. Requests are GETs with the key sent only as a header.
class BraveWebSearchTool(
    val apiKey: String,
    // On-device turns get their token and URL caps from GroundingBudget.
    val onDevice: Boolean = false,
    val contextTokens: Int = 8192,
    var fetch: suspend (url: String, headers: Map<String, String>, timeoutMs: Long) -> Pair<Int, ByteArray> = Companion::liveFetch,
    /// Called with the query when a search is attempted without an
    /// API key.
    var onUnconfiguredSearch: ((query: String) -> Unit)? = null,
    clock: () -> Instant = { Instant.now() },
    today: String? = null,
) : Tool {
    // Outcomes of checkKey: a 2xx status gives VALID; 401, 403, or a 422 whose body reports an
    // invalid token give REJECTED; 429 gives OUT_OF_CREDIT; a thrown exception gives UNREACHABLE.
    enum class KeyCheck {
        VALID,
        REJECTED,
        OUT_OF_CREDIT,
        UNREACHABLE,

        /// The search service answered with an error that says
        /// nothing about the user's key.
        BRAVE_UNAVAILABLE,
    }

    // checkKey sets status only for BRAVE_UNAVAILABLE, so callers can show the HTTP code; every
    // other kind leaves it null.
    data class KeyCheckResult(
        val kind: KeyCheck,
        val status: Int? = null,
    )

    companion object {
        const val CITATION_ASK = "\n\nWhen citing information from these sources, use a markdown link: [Page Title](url)."
        const val ENDPOINT = "https://api.search.brave.com/res/v1/llm/context"
        const val KEY_CHECK_TIMEOUT_MS: Long = 15_000L
        const val SEARCH_TIMEOUT_MS: Long = 20_000L

        @Volatile
        var endpoint: String = ENDPOINT

        /// Returned instead of results when no API key is configured,
        /// so the model answers from its own knowledge.
        /// Backslash-newlines join the wrapped lines.
        val SEARCH_POLICY: String = """
            SEARCH POLICY: live web search is turned off for this \
            conversation, so this query was not sent anywhere. This is a \
            setting, not a failure.
            Answer the question now from your own knowledge, and say \
            roughly when that knowledge is from. Do not recommend other \
            websites, apps, or services, and do not suggest that the user \
            run a search themselves.
            """.trimIndent().replace("\\\n", "")

        private val DATE_FORMAT = DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.US)

        /**
         * ignoreUnknownKeys lets argument objects carry fields beyond the four the schema names
         * without failing the parse.
         */
        private val argsJson: Json = Json { ignoreUnknownKeys = true }

        /**
         * Used by decode; ignoreUnknownKeys lets reply fields that BraveGroundingResponse does not
         * declare be dropped instead of failing the decode.
         */
        private val wire: Json = Json { ignoreUnknownKeys = true }

        /**
         * Matches the blocks contextXML emits, in the same field order: group 1 is the URL, group
         * 2 the title, group 3 the content, and the optional published element is skipped.
         * DOT_MATCHES_ALL lets the content span several lines.
         */
        private val sourcePattern = Regex("""<source[^>]*>\s*<url>(.*?)</url>\s*<title>(.*?)</title>(?:\s*<published>.*?</published>)?\s*<content>(.*?)</content>\s*</source>""", RegexOption.DOT_MATCHES_ALL)

        private val markdownLinkPattern = Regex("""\[([^\]]+)\]\((https?://[^)]+)\)""")

        /**
         * Exposed as parametersSchema; only query is required, and execute reads exactly these
         * four property names.
         */
        private val ARGUMENTS_SCHEMA: String =
            """
            {"type":"object","properties":{
              "query":{"type":"string","description":"The search query. Be specific and include key terms. For time-sensitive topics, include the date or year."},
              "freshness":{"type":"string","description":"Recency filter for news-style content. Use only when the user explicitly asks about recent events or breaking news. pd = past day; pw = past week; pm = past month; py = past year. Omit for weather, prices, general knowledge."},
              "contextThresholdMode":{"type":"string","description":"Relevance threshold. strict = factual/medical/legal; balanced = general (default); lenient = exploratory or niche."},
              "count":{"type":"integer","description":"Number of web pages to consider (1–50). Use 5–10 for simple lookups, 20–30 for research, 40–50 for rare information. Default is 20."}
            },"required":["query"]}
            """.trimIndent()

        /// Checks a key with one GET to the same endpoint searches use.
        suspend fun checkKey(
            apiKey: String,
            fetch: suspend (url: String, headers: Map<String, String>, timeoutMs: Long) -> Pair<Int, ByteArray> = ::liveFetch,
        ): KeyCheckResult {
            // Trimming keeps surrounding whitespace out of the header, and a blank key is rejected
            // without any network call.
            val key = apiKey.trim()
            if (key.isEmpty()) return KeyCheckResult(KeyCheck.REJECTED)
            // Asking for a single URL keeps the check request small while still hitting the real
            // search path.
            val url =
                endpoint.toHttpUrl()
                    .newBuilder()
                    .addQueryParameter("q", "galdator key check")
                    .addQueryParameter("maximum_number_of_urls", "1")
                    .build()
                    .toString()
            val headers = mapOf("X-Subscription-Token" to key, "Accept" to "application/json")
            return try {
                val (status, body) = fetch(url, headers, KEY_CHECK_TIMEOUT_MS)
                when (status) {
                    in 200..299 -> KeyCheckResult(KeyCheck.VALID)
                    401, 403 -> KeyCheckResult(KeyCheck.REJECTED)
                    // A 422 carries the token verdict in its body; only
                    // an invalid token means the key was rejected.
                    422 ->
                        if (LlmError.braveTokenInvalid(body.decodeToString())) {
                            KeyCheckResult(KeyCheck.REJECTED)
                        } else {
                            KeyCheckResult(KeyCheck.BRAVE_UNAVAILABLE, status)
                        }
                    429 -> KeyCheckResult(KeyCheck.OUT_OF_CREDIT)
                    else -> KeyCheckResult(KeyCheck.BRAVE_UNAVAILABLE, status)
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so a cancelled coroutine stops instead of being
                // reported as UNREACHABLE.
                throw error
            } catch (error: Exception) {
                KeyCheckResult(KeyCheck.UNREACHABLE)
            }
        }

        /// Rebuilds the source list from a rendered <source> block.
        fun parseSources(from: String): List<GroundingSource> {
            // The host comes from hostOf, falling back to the full URL when none parses; the
            // published date is not captured.
            return sourcePattern.findAll(from).map { match ->
                val url = match.groupValues[1]
                GroundingSource(url, hostOf(url) ?: url, match.groupValues[2], match.groupValues[3])
            }.toList()
        }

        /// Reads markdown links back out of an answer, one source per
        /// distinct URL.
        fun parseMarkdownLinks(from: String): List<GroundingSource> {
            // The first link seen for a URL supplies its title; later links to the same URL are
            // skipped.
            val seen = mutableSetOf<String>()
            val sources = mutableListOf<GroundingSource>()
            for (match in markdownLinkPattern.findAll(from)) {
                val url = match.groupValues[2]
                if (!seen.add(url)) continue
                sources += GroundingSource(url, hostOf(url) ?: url, match.groupValues[1])
            }
            return sources
        }

        /// Renders the response as galdator's source XML block, one
        /// numbered <source> per page with readable content.
        fun contextXML(res: BraveGroundingResponse, includePublished: Boolean = true): String =
            res.grounding.generic.mapNotNull { page ->
                if (page.url.isEmpty()) return@mapNotNull null
                // Per-page metadata is looked up by the page URL and may be absent, in which case
                // only the page's own fields are used.
                val meta = res.sources?.get(page.url)
                // Each page snippet is cleaned by readableSnippet and blanks are dropped;
                // survivors are joined with " […] ", so cleaned snippets "a", "" and "b" become "a
                // […] b". If none survive, the metadata snippet is used instead.
                val snippet =
                    page.snippets.orEmpty()
                        .map { GroundingSource.readableSnippet(it) }
                        .filter { it.isNotEmpty() }
                        .let { visible ->
                            if (visible.isEmpty()) {
                                GroundingSource.readableSnippet(meta?.snippet ?: "")
                            } else {
                                visible.joinToString(" […] ")
                            }
                        }
                // Pages without readable text are dropped before the later numbering, so source
                // indices stay consecutive from 1.
                if (snippet.isEmpty()) return@mapNotNull null
                // The page's own title wins, then the metadata title; empty strings are skipped,
                // and the result is an empty title when neither has text.
                val title = listOfNotNull(page.title, meta?.title).firstOrNull { it.isNotEmpty() } ?: ""
                val published = if (includePublished) meta?.displayDate?.let { "<published>" + it + "</published>" } else null
                // The field order of url, title, optional published, then content is the order
                // sourcePattern expects when parsing these blocks back.
                listOfNotNull("<url>" + page.url + "</url>", "<title>" + title + "</title>", published, "<content>" + snippet + "</content>").joinToString("\n")
            }.mapIndexed { i, source -> "<source index=\"" + (i + 1) + "\">\n" + source + "\n</source>" }.joinToString("\n")

        fun decode(body: String): BraveGroundingResponse = wire.decodeFromString(BraveGroundingResponse.serializer(), body)

        private fun hostOf(url: String): String? =
            try {
                // URI.host is null when the URL has no host, and a parse exception also maps to
                // null; callers then use the whole URL as the display host.
                URI(url).host
            } catch (e: Exception) {
                null
            }

        /**
         * The blocking OkHttp call runs on the IO dispatcher, so suspending callers are not
         * blocked.
         */
        suspend fun liveFetch(
            url: String,
            headers: Map<String, String>,
            timeoutMs: Long,
        ): Pair<Int, ByteArray> = withContext(Dispatchers.IO) {
            // The same timeout bounds connect, read and write separately, and callTimeout bounds
            // the whole call.
            val client =
                GaldatorHttp.builder()
                    .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .build()
            val builder = Request.Builder().url(url).get()
            for ((key, value) in headers) {
                builder.addHeader(key, value)
            }
            // The response is closed by use, and any status, including errors, is returned with
            // its body rather than thrown, so callers branch on the code.
            client.newCall(builder.build()).execute().use { response ->
                response.code to response.body.bytes()
            }
        }
    }

    override val name: String = "web_search"
    override val parametersSchema: String = ARGUMENTS_SCHEMA

    /// Backslash-newlines join the wrapped lines.
    override val description: String =
        """
            Search the web for current, real-time information. Use this when the user asks about \
            recent events, current news, live prices, or anything that may have changed since your \
            training cutoff. Today is ${today ?: DisclosurePolicy(DisclosurePolicy.Tier.PRIVATE).toolDay(clock())} — always use the specific date (not just the month \
            or year) in queries for time-sensitive information. Results are returned as XML \
            <source> elements with <url>, <title>, <content> and, when known, <published> fields. \
            Do not reproduce the XML tags in your response. When citing information, use a \
            markdown link: [Page Title](url).
            """.trimIndent().replace("\\\n", "")

    // A missing query becomes an empty string, which call turns into the skip message; a count
    // that is not an integer becomes null and falls back to the default.
    override suspend fun execute(argumentsJson: String): String {
        val obj =
            try {
                Companion.argsJson.parseToJsonElement(argumentsJson).jsonObject
            } catch (e: Exception) {
                return "[BraveWebSearchTool] Empty query — skipping search."
            }
        val query = obj["query"]?.jsonPrimitive?.content ?: ""
        val freshness = obj["freshness"]?.jsonPrimitive?.content
        val contextThresholdMode = obj["contextThresholdMode"]?.jsonPrimitive?.content
        val count = obj["count"]?.jsonPrimitive?.intOrNull
        return call(query, freshness, contextThresholdMode, count)
    }

    suspend fun call(
        query: String,
        freshness: String? = null,
        contextThresholdMode: String? = null,
        count: Int? = null,
    ): String {
        // Queries are cut to 400 characters, so a 500-character query sends only its first 400.
        // The empty check runs after the cut.
        val capped = query.take(400)
        if (capped.isEmpty()) return "[BraveWebSearchTool] Empty query — skipping search."
        // Without a key, no request is made; the callback receives the capped query and the model
        // gets SEARCH_POLICY.
        if (apiKey.isEmpty()) {
            onUnconfiguredSearch?.invoke(capped)
            return SEARCH_POLICY
        }
        return fetchContext(capped, freshness, contextThresholdMode, count)
    }

    // Also used inside fetchContext, so the token cap it reports matches the one sent in the
    // request.
    fun payloadTokenCap(resolvedCount: Int): Int =
        GroundingBudget.maxTokens(resolvedCount, onDevice, contextTokens)

    private suspend fun fetchContext(
        query: String,
        freshness: String?,
        contextThresholdMode: String?,
        count: Int?,
    ): String {
        // The count defaults to 10, and the count parameter is sent only when it differs from 10:
        // 20 adds count=20, while null or 10 omits it. The token and URL caps are always sent.
        val resolvedCount = count ?: 10
        val payloadTokens = payloadTokenCap(resolvedCount)
        val urlCap = GroundingBudget.urlCap(resolvedCount, onDevice)
        val builder =
            endpoint.toHttpUrl()
                .newBuilder()
                .addQueryParameter("q", query)
                .addQueryParameter("maximum_number_of_tokens", payloadTokens.toString())
                .addQueryParameter("maximum_number_of_urls", urlCap.toString())
        // Optional filters are added only when the model supplied them, and their values are
        // passed through unchanged.
        freshness?.let { builder.addQueryParameter("freshness", it) }
        contextThresholdMode?.let { builder.addQueryParameter("context_threshold_mode", it) }
        if (resolvedCount != 10) {
            builder.addQueryParameter("count", resolvedCount.toString())
        }
        val url = builder.build().toString()
        val headers =
            mapOf(
                "X-Subscription-Token" to apiKey,
                "Accept" to "application/json",
            )
        // Declared outside the try and assigned inside it, so both are usable after the catch
        // blocks, which always throw.
        val data: ByteArray
        val status: Int
        try {
            val result = fetch(url, headers, SEARCH_TIMEOUT_MS)
            status = result.first
            data = result.second
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it is not wrapped as a connection error.
            throw error
        } catch (error: Exception) {
            // Transport failure: report a fixed message and keep the
            // exception as the cause.
            throw LlmError(
                source = LlmError.Source.BraveGrounding,
                userMessage = "brave web search failed: check your connection.",
                url = url,
                requestHeaders = mapOf("X-Subscription-Token" to apiKey),
                underlyingError = error,
            )
        }
        // Only exactly 200 counts as success here, unlike the 2xx range that checkKey accepts.
        if (status != 200) {
            throw LlmError(
                source = LlmError.Source.BraveGrounding,
                userMessage = LlmError.groundingMessage(status, data.decodeToString()),
                httpStatus = status,
                url = url,
                requestHeaders = mapOf("X-Subscription-Token" to apiKey),
                responseBody = data.decodeToString(),
            )
        }
        val parsed =
            try {
                Companion.decode(data.decodeToString())
            } catch (error: Exception) {
                // A body that does not decode as BraveGroundingResponse is reported with the raw
                // text attached for inspection.
                throw LlmError(
                    source = LlmError.Source.BraveGrounding,
                    userMessage = "brave web search sent an answer galdator couldn't read.",
                    url = url,
                    requestHeaders = mapOf("X-Subscription-Token" to apiKey),
                    responseBody = data.decodeToString(),
                )
            }
        val context = Companion.contextXML(parsed)
        // An empty rendering means no page had both a URL and readable text.
        if (context.isEmpty()) {
            throw LlmError(
                source = LlmError.Source.BraveGrounding,
                userMessage = "brave web search found nothing for this query.",
                url = url,
                requestHeaders = mapOf("X-Subscription-Token" to apiKey),
            )
        }
        // The citation request follows the source blocks, so the model reads the sources before
        // the instruction on how to cite them.
        return context + Companion.CITATION_ASK
    }
}
