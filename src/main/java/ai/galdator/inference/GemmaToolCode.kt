package ai.galdator.inference

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Recovers tool calls a Gemma model wrote as a ```tool_code``` fence of Python calls
 * instead of the native channel markers — the "text tool call".
 */
object GemmaToolCode {
    private val json = Json

    /** Parses every ```tool_code fence ONCE, in answer order: index -> recovered call. */
    fun parse(content: String): Map<Int, ToolCallState> {
        val calls = mutableMapOf<Int, ToolCallState>()
        var order = 0
        var cursor = 0
        while (true) {
            val open = content.indexOf("```tool_code", cursor)
            if (open < 0) {
                break
            }
            val bodyStart = open + "```tool_code".length
            val close = content.indexOf("```", bodyStart)
            val body = content.substring(bodyStart, if (close >= 0) close else content.length)
            // Skips past the closing fence. An unclosed fence takes the rest of the content and
            // ends the loop.
            cursor = if (close >= 0) close + 3 else content.length
            for ((name, args) in pythonCalls(body)) {
                // Numbering runs across all fences. Two calls in the first fence and one in the
                // second give keys 0, 1, 2 and ids text_tool_0 to text_tool_2.
                calls[order] = ToolCallState("text_tool_$order", name, args)
                order++
            }
            if (cursor >= content.length) {
                break
            }
        }
        return calls
    }

    /**
     * Top-level Python calls in a fence body -> (tool name, kwargs as a JSON object).
     * Lines are split on newlines and `;`, a `print(...)` wrapper is removed, and the
     * name must consist of letters, digits, `_` and `.`; only its last dotted part is
     * kept. Values are converted as literals, never evaluated.
     */
    fun pythonCalls(body: String): List<Pair<String, String>> {
        val calls = mutableListOf<Pair<String, String>>()
        for (line in body.split('\n', ';')) {
            var c = line.trim()
            if (c.startsWith("print(") && c.endsWith(")")) {
                // print(search(q='x')) becomes search(q='x'), so the inner call is what gets
                // parsed.
                c = c.removePrefix("print(").dropLast(1)
            }
            val open = c.indexOf('(')
            // An index of 0 means the line starts with '(' and has no name, so it is skipped like
            // a line with no call.
            if (open <= 0 || !c.endsWith(")")) {
                continue
            }
            val name = c.substring(0, open).trim()
            if (name.isEmpty() || !name.all { it.isLetterOrDigit() || it == '_' || it == '.' }) {
                continue
            }
            val args = c.substring(open + 1, c.length - 1)
            // The dotted name api.search is kept as search.
            calls += name.substringAfterLast('.') to json.encodeToString(JsonObject.serializer(), parseKwargs(args))
        }
        return calls
    }

    /** `key=value` arguments -> JSON object; parts without `=` or with an empty key are skipped. */
    fun parseKwargs(s: String): JsonObject = buildJsonObject {
        for (part in splitTopLevel(s, ',')) {
            val eq = part.indexOf('=')
            if (eq >= 0) {
                val key = part.substring(0, eq).trim()
                val value = part.substring(eq + 1).trim()
                if (key.isNotEmpty()) {
                    put(key, pythonLiteral(value))
                }
            }
        }
    }

    /** Splits a kwargs list on [sep] at nesting depth 0, ignoring separators in quotes. */
    fun splitTopLevel(s: String, sep: Char): List<String> {
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        var depth = 0
        var quote: Char? = null
        for (ch in s) {
            when {
                quote != null -> {
                    cur.append(ch)
                    // Quoting ends only on the same quote character, so a ' inside "..." does not
                    // end it.
                    if (ch == quote) quote = null
                }
                ch == '"' || ch == '\'' -> {
                    quote = ch
                    cur.append(ch)
                }
                ch == '(' || ch == '[' || ch == '{' -> {
                    depth++
                    cur.append(ch)
                }
                ch == ')' || ch == ']' || ch == '}' -> {
                    depth--
                    cur.append(ch)
                }
                ch == sep && depth == 0 -> {
                    out += cur.toString()
                    cur.clear()
                }
                else -> cur.append(ch)
            }
        }
        // A blank trailing part is dropped, so "a=1," yields one part.
        if (cur.toString().trim().isNotEmpty()) {
            out += cur.toString()
        }
        return out
    }

    /** Python literal -> JSON value: quoted strings, True/False, numbers; else verbatim. */
    fun pythonLiteral(v: String): JsonPrimitive {
        if (v.length >= 2 &&
            ((v.startsWith("\"") && v.endsWith("\"")) || (v.startsWith("'") && v.endsWith("'")))
        ) {
            // Only the outer quotes are removed; the contents are kept as written.
            return JsonPrimitive(v.substring(1, v.length - 1))
        }
        when (v) {
            "True", "true" -> return JsonPrimitive(true)
            "False", "false" -> return JsonPrimitive(false)
        }
        // Int is tried first, so "3" becomes 3, not 3.0. Integers too large for Int fall through
        // to Double.
        v.toIntOrNull()?.let { return JsonPrimitive(it) }
        v.toDoubleOrNull()?.let { return JsonPrimitive(it) }
        return JsonPrimitive(v)
    }
}
