// STAND-IN, not part of the app: Brave's search API (GET /res/v1/llm/context, GET /res/v1/web/search,
// POST /res/v1/chat/completions for Brave Answers), answering from the small page corpus in
// brave-pages.json ranked by the query's words, behind the X-Subscription-Token key.
package ai.galdator.stubs

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Answers Brave search routes from the pages in settings.pagesFile, not from the web. Each request
 * first passes the subscription-token check and the optional request quota. The two GET routes
 * then rank pages with search and trim each to a word budget with snippets, while the chat route
 * passes answer to StandInChat.complete. Page dates are today minus days_old, so they move with
 * the clock.
 */
class BraveStandIn(private val settings: Settings) {
    private val requests = AtomicInteger()

    class Page(val url: String, val title: String, val daysOld: Int, val text: String) {
        val sentences = text.split(Regex("(?<=[.!?])\\s+")).filter { it.isNotBlank() }
        val date: LocalDate get() = LocalDate.now().minusDays(daysOld.toLong())
    }

    private fun pages(): List<Page> =
        Json.parseToJsonElement(settings.pagesFile.readText()).jsonObject.getValue("pages").let { it as JsonArray }.map {
            val o = it.jsonObject
            Page(o.str("url")!!, o.str("title")!!, o["days_old"]?.jsonPrimitive?.intOrNull ?: 0, o.str("text")!!)
        }

    private fun terms(query: String) =
        query.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length > 2 && it !in STOP }.distinct()

    /** Pages that hold the query's words, best first: title words count three, text words one each. */
    fun search(query: String, limit: Int, freshness: String? = null, strict: Boolean = false): List<Page> {
        val terms = terms(query)
        // Only these four codes narrow the results here. Any other value applies no filter,
        // including a date range, which Brave accepts.
        val maxDays = when (freshness) { "pd" -> 1; "pw" -> 7; "pm" -> 31; "py" -> 365; else -> Int.MAX_VALUE }
        return pages().filter { it.daysOld <= maxDays }.map { page ->
            val title = terms(page.title).toSet()
            val text = page.text.lowercase().split(Regex("[^\\p{L}\\p{N}]+"))
            val hits = terms.map { t -> (if (t in title) 3 else 0) + text.count { it == t } }
            page to (if (strict && hits.any { it == 0 }) 0 else hits.sum())
        }.filter { it.second > 0 }.sortedByDescending { it.second }.take(limit).map { it.first }
    }

    /** The page's sentences that hold a query word (else its first), within [words]. */
    fun snippets(page: Page, query: String, words: Int): List<String> {
        val terms = terms(query)
        val matching = page.sentences.filter { s -> terms.any { it in s.lowercase() } }.ifEmpty { page.sentences.take(1) }
        var left = words
        return matching.takeWhile { s -> (left > 0).also { left -= StandInChat.words(s).size } }
    }

    fun handle(call: Call) {
        val key = call.header("X-Subscription-Token")?.trim()
        if (key != settings.braveKey) {
            val missing = key.isNullOrEmpty()
            return call.json(if (missing) 401 else 422, braveError(if (missing) 401 else 422, "SUBSCRIPTION_TOKEN_INVALID",
                if (missing) "The subscription token is missing." else "The provided subscription token is invalid."))
        }
        val quota = settings.braveQuota
        if (quota != null && requests.incrementAndGet() > quota) return call.json(429, braveError(429, "RATE_LIMITED", "Request rate limit exceeded for plan."))
        val route = "${call.method} ${call.path}"
        if (route == "POST /res/v1/chat/completions") return StandInChat.complete(call, settings, listOf("brave"), compose = ::answer)
        if (route != "GET /res/v1/llm/context" && route != "GET /res/v1/web/search") return call.json(404, braveError(404, "NOT_FOUND", "Resource not found."))
        val q = call.query["q"].orEmpty().trim()
        if (q.isEmpty()) return call.json(422, braveError(422, "VALIDATION", "Unable to validate request parameter(s): q"))
        val limit = listOfNotNull(call.query["count"], call.query["maximum_number_of_urls"]).mapNotNull { it.toIntOrNull() }.minOrNull() ?: 20
        val found = search(q, limit, call.query["freshness"], call.query["context_threshold_mode"] == "strict")
        if (call.path.endsWith("/web/search")) return call.json(200, buildJsonObject {
            put("type", "search")
            putJsonObject("query") { put("original", q) }
            putJsonObject("web") {
                put("type", "search")
                putJsonArray("results") {
                    found.forEach { p -> addJsonObject { put("title", p.title); put("url", p.url); put("description", snippets(p, q, 40).joinToString(" ")); put("age", age(p)[0]) } }
                }
            }
        })
        // Word budget: about three words per four tokens, shared by the pages found.
        val tokens = call.query["maximum_number_of_tokens"]?.toIntOrNull() ?: 8192
        val perPage = maxOf(10, tokens * 3 / 4 / maxOf(1, found.size))
        call.json(200, buildJsonObject {
            putJsonObject("grounding") {
                putJsonArray("generic") {
                    found.forEach { p -> addJsonObject { put("url", p.url); put("title", p.title); putJsonArray("snippets") { snippets(p, q, perPage).forEach { add(it) } } } }
                }
                putJsonArray("map") {}
            }
            putJsonObject("sources") {
                found.forEach { p ->
                    putJsonObject(p.url) { put("title", p.title); put("hostname", java.net.URI(p.url).host); putJsonArray("age") { age(p).forEach { add(it) } } }
                }
            }
        })
    }

    private fun age(p: Page) = listOf(
        p.date.format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.US)),
        p.date.toString() + "T00:00:00",
        if (p.daysOld == 0) "today" else "${p.daysOld} days ago",
    )

    /** Brave Answers: sentences from the best pages for the last user message, each cited when asked. */
    private fun answer(req: JsonObject, messages: List<JsonObject>): Reply {
        val question = StandInChat.textOf(messages.last { it.str("role") == "user" })
        val cite = (req["enable_citations"] as? JsonPrimitive)?.content == "true"
        val found = search(question, 3)
        if (found.isEmpty()) return Reply("I found no pages about \"$question\".")
        val text = StringBuilder()
        found.forEachIndexed { i, p ->
            val s = snippets(p, question, 1).first()
            text.append(if (i == 0) "" else " ").append(s)
            val end = text.length
            if (cite) text.append("<citation>").append(buildJsonObject {
                put("start_index", end - s.length); put("end_index", end); put("number", i + 1); put("url", p.url); put("snippet", s)
            }).append("</citation>")
        }
        text.append("<usage>").append(buildJsonObject { put("X-Request-Requests", 1); put("X-Request-Queries", 1); put("X-Request-Tokens-Out", StandInChat.words(text.toString()).size) }).append("</usage>")
        return Reply(text.toString())
    }

    private fun braveError(status: Int, code: String, detail: String) = buildJsonObject {
        put("type", "ErrorResponse")
        putJsonObject("error") { put("id", "stand-in-${requests.get()}"); put("status", status); put("code", code); put("detail", detail) }
    }

    private companion object {
        val STOP = setOf("the", "and", "for", "are", "was", "what", "who", "how", "why", "when", "where", "with", "about", "does", "did", "this", "that", "from", "into", "can", "you", "your", "its")
    }
}
