package ai.galdator.chat.imports

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Reads the two Near chat export shapes.
 *
 * - **Single chat**: a JSON array of response items. The whole array is decoded at once, and
 *   only the items on the path from the root response to the deepest response are kept.
 * - **Full export**: an array of `{id, data, metadata}` conversations; every element becomes
 *   one chat, and an element without an id or data is skipped.
 */
internal object NearChatImport : ChatImportSource {
    override val prefix = "near"

    /**
     * Image placeholders per message that keep their image; later ones in the same message keep
     * only kind and name.
     */
    const val IMAGES_PER_MESSAGE = 10

    /** From this many read elements on, a single chat may be incomplete. */
    private const val PAGE_LIMIT = 100

    private const val DEFAULT_TITLE = "New Conversation"

    /** created_at is integer epoch seconds; reject floats, exponents, leading plus signs. */
    private val integer = Regex("-?[0-9]+")

    override fun detect(firstElementKeys: Set<String>) =
        isConversation(firstElementKeys) || isItem(firstElementKeys)

    /**
     * parse checks this first, so an element with both data and type is read as a full export.
     */
    private fun isConversation(keys: Set<String>) = "data" in keys

    private fun isItem(keys: Set<String>) = "type" in keys

    override fun parse(
        overCap: List<ScannedElement>,
        first: ScannedElement.Value,
        rest: TopLevelArrayScanner,
    ): Sequence<ImportEvent> =
        if (isConversation(first.keys)) fullExport(overCap, first, rest)
        else singleChat(overCap, first, rest)

    /** The over-cap elements, then the first element, then the rest of the scan. */
    internal fun elements(
        overCap: List<ScannedElement>,
        first: ScannedElement,
        rest: TopLevelArrayScanner,
    ): Sequence<ScannedElement> =
        overCap.asSequence() + sequenceOf(first) + generateSequence { rest.next() }

    // ---- Full export ----

    private fun fullExport(
        overCap: List<ScannedElement>,
        first: ScannedElement,
        rest: TopLevelArrayScanner,
    ) = sequence {
        elements(overCap, first, rest).forEach { element ->
            val kept = element as? ScannedElement.Value
            // A later spill with the same index replaces an earlier one.
            val spills = kept?.spills.orEmpty().associateBy { it.index }
            val root = kept?.json as? JsonObject
            val sourceId = root?.get("id")?.string()
            val data = root?.get("data") as? JsonArray
            // Elements the scanner could not keep as values also end up here, each as one skipped
            // entry.
            if (root == null || sourceId == null || data == null) {
                yield(ImportEvent.Skipped(1))
                return@forEach
            }
            val metadata = root["metadata"] as? JsonObject
            yield(
                ImportEvent.Chat(
                    chat(
                        sourceId = sourceId,
                        title = title(metadata),
                        data = data.toList(),
                        legacy = legacy(metadata),
                        spills = spills,
                    )
                )
            )
        }
    }

    /** Absent, blank, or the default title gives no title. */
    internal fun title(metadata: JsonObject?): String? =
        metadata?.get("title")?.string()?.trim()?.takeIf { it.isNotEmpty() && it != DEFAULT_TITLE }

    /**
     * A finite number in `imported_at`, given as a number or a string, marks a legacy export,
     * whose items keep their file order. JSON true/false/null do not count.
     */
    internal fun legacy(metadata: JsonObject?): Boolean =
        (metadata?.get("imported_at") as? JsonPrimitive)?.let {
            if (it.isString || it.content !in setOf("true", "false", "null")) {
                // A string is trimmed before parsing, so " 1700000000.5 " counts. "NaN" and
                // "Infinity" parse but are not finite.
                it.content.trim().toDoubleOrNull()?.isFinite() ?: false
            } else false
        } ?: false

    // ---- Single chat ----

    private fun singleChat(
        overCap: List<ScannedElement>,
        first: ScannedElement,
        rest: TopLevelArrayScanner,
    ) = sequence {
        // Collect every item; a too big or too deep element drops all of them.
        val kept = mutableListOf<JsonElement>()
        val spills = hashMapOf<Int, Spill>()
        var maxDepth = 1     // array + each item's depth
        var skippedBefore = 0
        var broke = false
        elements(overCap, first, rest).forEach { element ->
            when (element) {
                is ScannedElement.Value -> {
                    if (!broke) {
                        kept.add(element.json)
                        // A later spill with the same index replaces an earlier one.
                        for (spill in element.spills) spills[spill.index] = spill
                    }
                    maxDepth = maxOf(maxDepth, element.depth + 1)
                }
                is ScannedElement.TooBig, is ScannedElement.TooDeep -> {
                    // Values read before the break are dropped too, and later ones are not
                    // collected.
                    kept.clear()
                    broke = true
                }
                // Any number of broken elements counts as one skipped item.
                ScannedElement.Broken -> skippedBefore = 1
            }
        }
        // This is read after the loop has drained the scanner, so it counts every element of the
        // array.
        val elementsRead = rest.elementsRead
        // The whole array is decoded as one tree, so it must fit the scanner's depth and size limits.
        if (broke || maxDepth > rest.maxDepth || rest.fileBytes() > rest.maxElementBytes) {
            yield(ImportEvent.Skipped(1))
            return@sequence
        }
        val items = readable(kept).map { it.second }
        // rootOf finds nothing only when there are no items or every previous link points at a
        // present response, as in a cycle. In that case the first item names the chat.
        val responseId = rootOf(items) ?: items.firstOrNull()?.responseId
        if (responseId == null) {
            yield(ImportEvent.Skipped(skippedBefore + kept.size + 1))
            return@sequence
        }
        // A full page of elements or a broken element means the chat may have been cut.
        val suspectTruncated = elementsRead >= PAGE_LIMIT || skippedBefore > 0
        // The source id comes from the root response, so a single chat has no title and is never
        // legacy.
        yield(ImportEvent.Chat(chat("chat:$responseId", null, kept, false, suspectTruncated, skippedBefore, spills)))
    }

    /** Readable items with their index in [data]; of items with the same id, the first is kept. */
    internal fun readable(data: List<JsonElement>): List<Pair<Int, Item>> {
        val seen = HashSet<String>()
        return data.mapIndexedNotNull { index, element ->
            if (!isReadable(element)) return@mapIndexedNotNull null
            (Item(element as JsonObject, index))
                .takeIf { seen.add(it.id) }
                ?.let { index to it }
        }
    }

    private fun isReadable(element: JsonElement): Boolean {
        val item = element as? JsonObject ?: return false
        if (item["id"]?.string() == null || item["response_id"]?.string() == null) return false
        val createdAt = item["created_at"] as? JsonPrimitive ?: return false
        // created_at must be an unquoted integer literal within the Long range, e.g. 1700000000.
        // 1.7e9, "1700000000" and anything beyond the Long range are rejected, so Item can parse
        // it without failing.
        if (createdAt.isString || !integer.matches(createdAt.content) ||
            createdAt.content.toLongOrNull() == null
        ) return false
        if (item["type"]?.string() == "message") {
            if (item["content"] !is JsonArray) return false
            val role = item["role"]?.string()
            if (role !in setOf("user", "assistant", "system")) return false
            val status = item["status"]?.string()
            // A message with no status is accepted.
            if (status == "failed" || status == "pending") return false
        }
        return true
    }

    /** The first item without a previous response, or whose previous response is not among the items. */
    internal fun rootOf(items: List<Item>): String? {
        val responses = items.mapTo(HashSet()) { it.responseId }
        return items.firstOrNull { it.previous == null || it.previous !in responses }
            ?.responseId
    }

    private fun path(items: List<Item>): Set<String>? {
        val root = rootOf(items) ?: return null
        val nodes = linkedMapOf<String, Node>()
        items.forEach { item ->
            nodes.node(item.responseId).has = true
            item.previous?.let { parent ->
                nodes.node(item.responseId).parent = parent
                val parentNode = nodes.node(parent)
                // A child link may come from the child's previous_response_id or from the parent's
                // next_response_ids. Each child is listed once, in order of first mention.
                if (item.responseId !in parentNode.next) parentNode.next.add(item.responseId)
            }
            item.next.forEach { child ->
                if (child !in nodes.node(item.responseId).next) nodes.node(item.responseId).next.add(child)
            }
        }
        // Depth-first from the root over known responses; the first deepest one reached is the leaf.
        val visited = HashSet<String>()
        var deepest = root
        var deepestDepth = 0
        val stack = ArrayDeque<Pair<String, Int>>()
        stack.addLast(root to 0)
        while (stack.isNotEmpty()) {
            val (id, depth) = stack.removeLast()
            val node = nodes[id] ?: continue
            // Responses referenced only as a parent or child, with no item of their own, are not
            // walked. The visited set stops cycles.
            if (!node.has || !visited.add(id)) continue
            if (depth > deepestDepth) {
                deepest = id
                deepestDepth = depth
            }
            // Children are pushed in reverse so the first listed child is visited first. With the
            // strict comparison above, the first response reached at the greatest depth wins ties.
            for (child in node.next.asReversed()) stack.addLast(child to depth + 1)
        }
        // Walk back from the leaf through known parents.
        val path: MutableSet<String> = linkedSetOf()
        var cursor: String? = deepest
        while (cursor != null && cursor.isNotEmpty()) {
            val node = nodes[cursor] ?: break
            if (!node.has) break
            // A repeated response means the parent links loop, so the walk ends there.
            if (!path.add(cursor)) break
            cursor = node.parent
        }
        return path
    }

    private fun LinkedHashMap<String, Node>.node(id: String) = getOrPut(id) { Node() }

    /**
     * Builds a chat from response items. Unless [legacy], only the items on the path from the
     * root to the deepest response are kept, ordered by creation time and then by position.
     */
    fun chat(
        sourceId: String,
        title: String?,
        data: List<JsonElement>,
        legacy: Boolean,
        mayBeIncomplete: Boolean = false,
        skippedBefore: Int = 0,
        spills: Map<Int, Spill> = emptyMap(),
    ): ImportedChat {
        val items = readable(data)
        // This adds unreadable elements and later duplicates of an id to those skipped before.
        val skippedInChat = skippedBefore + data.size - items.size
        val orderedItems = items.map { it.second }
        val ordered = if (legacy) orderedItems
        else path(orderedItems)
            ?.let { selected -> orderedItems.filter { it.responseId in selected } }
            ?.sortedWith(compareBy(Item::createdAt).thenBy(Item::index))
            ?: orderedItems
        val messages = ordered.mapNotNull { item ->
            if (item.type != "message") return@mapNotNull null
            // System messages pass readable but produce no message here.
            val role = when (item.json["role"]?.string()) {
                "user" -> ImportedMessage.Role.USER
                "assistant" -> ImportedMessage.Role.ASSISTANT
                else -> return@mapNotNull null
            }
            // readable already requires content to be an array for messages, so this cast holds.
            val content = item.json["content"] as JsonArray
            var imageBudget = 0
            ImportedMessage(
                sourceId = item.id,
                role = role,
                parts = content.mapNotNull { part(it, spills) }.map { part ->
                    when {
                        part !is ImportedMessage.Part.Placeholder -> part
                        // Only image placeholders count toward the limit.
                        part.kind != ImportedMessage.Part.Kind.IMAGE -> part
                        // The post-increment compares the count before this image, so images 1 to
                        // 10 keep their data (budget 0 to 9), and the 11th and later keep only
                        // kind and name.
                        imageBudget++ < IMAGES_PER_MESSAGE -> part
                        else -> part.copy(image = null)
                    }
                },
                createdAtMs = 1_000L * item.createdAt,
                sources =
                    if (role == ImportedMessage.Role.ASSISTANT)
                        sources(content, ordered.filter { it.responseId == item.responseId })
                    else emptyList(),
            )
        }
        return ImportedChat(
            prefix, sourceId, title, messages,
            skippedBefore = skippedInChat,
            mayBeIncomplete = mayBeIncomplete,
        )
    }

    private fun part(element: JsonElement, spills: Map<Int, Spill>): ImportedMessage.Part? {
        val part = element as? JsonObject ?: return null
        // Non-object parts and empty text are dropped. Every type other than text, including
        // unknown ones, becomes a placeholder, filed as FILE unless it is input_image.
        return when (part["type"]?.string()) {
            "input_text", "output_text" -> part["text"]?.string()
                ?.takeIf { it.isNotEmpty() }
                ?.let(ImportedMessage.Part::Text)
            else -> ImportedMessage.Part.Placeholder(
                kind =
                    if (part["type"]?.string() == "input_image") ImportedMessage.Part.Kind.IMAGE
                    else ImportedMessage.Part.Kind.FILE,
                name = part["name"]?.string()?.takeIf { it.isNotEmpty() }
                    ?: part["filename"]?.string()?.takeIf { it.isNotEmpty() },
                image =
                    if (part["type"]?.string() != "input_image") null
                    else image(part["image_url"]?.string() ?: (part["image_url"] as? JsonObject)?.get("url")?.string(), spills),
            )
        }
    }

    private fun image(url: String?, spills: Map<Int, Spill>): ImportedImage? = when {
        // A spill reference is "galdator-spill:" followed by the spill index. An unknown index, or
        // a spill whose prefix is not a data URL, gives no image. Reading the spill is deferred
        // into the lambda.
        url?.startsWith("galdator-spill:") == true -> url.removePrefix("galdator-spill:").toIntOrNull()
            ?.let(spills::get)
            ?.takeIf { it.prefix.startsWith("data:") }
            ?.let { spill -> ImportedImage({ spill.readOnce() }) }
        // Only inline data URLs carry an image; any other URL leaves the placeholder without one.
        url?.startsWith("data:") == true -> ImportedImage({ url })
        else -> null
    }

    /**
     * URL citations from the annotations of the content blocks, then the sources of the web
     * searches in the same response.
     */
    private fun sources(content: JsonArray, sameResponse: List<Item>): List<ImportedSource> {
        val cited = content.flatMap { block ->
            (block as? JsonObject)?.get("annotations") as? JsonArray ?: JsonArray(emptyList())
        }.mapNotNull { annotation ->
            val object_ = annotation as? JsonObject ?: return@mapNotNull null
            if (object_["type"]?.string() != "url_citation") return@mapNotNull null
            ImportedSource(object_["url"]?.string()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null,
                object_["title"]?.string()?.takeIf { it.isNotEmpty() })
        }
        val fetched = sameResponse
            .filter { it.type == "web_search_call" }
            .flatMap { item ->
                val action = item.json["action"] as? JsonObject ?: return@flatMap emptyList()
                (action["sources"] as? JsonArray).orEmpty()
                    .mapNotNull { source ->
                        val object_ = source as? JsonObject ?: return@mapNotNull null
                        ImportedSource(object_["url"]?.string()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null, null)
                    }
            }
        return cited + fetched
    }

    /**
     * Numbers and booleans give null, so a numeric id or response_id makes an item unreadable.
     */
    internal fun JsonElement.string(): String? =
        (this as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content

    /** A readable response item; [index] is its position in the data, the tie-breaker for equal creation times. */
    class Item(val json: JsonObject, val index: Int) {
        // readable() only accepts items whose id and response_id are strings and whose
        // created_at is an integer that fits a Long.
        val id: String = json["id"]!!.string()!!
        val responseId: String = json["response_id"]!!.string()!!
        val createdAt: Long = (json["created_at"] as JsonPrimitive).content.toLong()
        val type: String? = json["type"]?.string()
        /**
         * An empty previous_response_id counts as none, which makes the item a root candidate.
         */
        val previous: String? = json["previous_response_id"]?.string()?.takeIf(String::isNotEmpty)
        val next: List<String> = (json["next_response_ids"] as? JsonArray)
            ?.mapNotNull { it.string() }
            ?: emptyList()
    }

    private class Node {
        var has: Boolean = false
        var parent: String? = null
        val next: ArrayList<String> = ArrayList()
    }
}
