/*
 * Builds the text for an LlmError card: a source label, a console hint for 401 and 402, a message
 * count and a debug dump. debugText adds sections in fixed order, redacts URL and headers,
 * summarizes the request body, then scrubs stored secrets from the joined text.
 */
package ai.galdator.app

import ai.galdator.app.imaging.ImageBodyText
import ai.galdator.inference.LlmError
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray

internal object ErrorCardText {
    fun sourceLabel(error: LlmError): String = when (val source = error.source) {
        is LlmError.Source.Provider -> source.name
        LlmError.Source.BraveGrounding -> "brave search"
    }

    /** Hint line + console link for HTTP 401 and 402, else null. */
    fun consoleAction(error: LlmError, recovery: Pair<String, String>?): Pair<String, String>? {
        // Without a recovery pair, no hint is offered for any status.
        recovery ?: return null
        val (consoleUrl, host) = recovery
        return when (error.httpStatus) {
            401 -> "manage api key at $host" to consoleUrl
            402 -> "add credits at $host" to consoleUrl
            else -> null
        }
    }

    /** Number of entries in the stored message history, or 0 if absent or not a JSON array. */
    fun messageCount(error: LlmError): Int =
        error.messageHistory?.let {
            // Unparseable JSON or a non-array top level yields null, so the count falls back to 0;
            // "[{},{}]" gives 2.
            runCatching { Json.parseToJsonElement(it) as? JsonArray }.getOrNull()?.size
        } ?: 0

    fun debugText(error: LlmError): String {
        val lines = ArrayList<String>()
        lines += "=== ${sourceLabel(error)} Error ==="
        error.httpStatus?.let { lines += "HTTP $it" }
        lines += error.userMessage
        error.url?.let {
            lines += "\n--- URL ---\n" + DebugHeaderRedaction.copyURLString(it)
        }
        // Empty header maps and empty response bodies are skipped, so their sections never appear.
        error.requestHeaders?.takeIf { it.isNotEmpty() }?.let {
            lines += "\n--- Headers ---\n" + DebugHeaderRedaction.copyHeaderBlock(it)
        }
        error.requestBodyJson?.let {
            lines += "\n--- Request Body ---\n" + ImageBodyText.summarize(it)
        }
        error.messageHistory?.let {
            lines += "\n--- Message History ---\n$it"
        }
        error.responseBody?.takeIf { it.isNotEmpty() }?.let {
            lines += "\n--- Response ---\n$it"
        }
        error.underlyingError?.let {
            lines += "\n--- Underlying Error ---\n$it"
        }
        // Scrubbing runs once over the whole joined text, including the sections that skipped the
        // redaction helpers above.
        return DebugHeaderRedaction.scrubStoredSecrets(lines.joinToString("\n"))
    }
}
