package ai.galdator.confidential

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

object SignedText {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The signed-text strings that prove the observed [exchange] for a signature of [kind],
     * enumerated over `requestBodyCandidates` so any candidate request body is admitted.
     * Empty if the kind cannot be bound to a known format.
     */
    fun expected(kind: TEEMessageSignature.Kind, exchange: SignedExchange): List<String> {
        // The response hash is computed once and shared by every candidate body.
        val responseHash = ContentBinding.sha256Hex(exchange.responseText.toByteArray())
        return exchange.requestBodyCandidates.mapNotNull { body ->
            val bodyHash = ContentBinding.sha256Hex(body)
            when (kind) {
                // Joins the two hex digests with a colon, for example "<bodyHash>:<responseHash>".
                TEEMessageSignature.Kind.GATEWAY -> "$bodyHash:$responseHash"
                TEEMessageSignature.Kind.PROVIDER_TEE -> {
                    // A body that is not valid JSON, or whose model is missing, gives a null model
                    // instead of throwing.
                    val model = runCatching {
                        val root = json.parseToJsonElement(String(body, Charsets.UTF_8))
                        (root as? JsonObject)?.get("model")?.jsonPrimitive?.content
                    }.getOrNull()
                    // Without a model this candidate yields no expected string, so mapNotNull
                    // drops it.
                    if (model.isNullOrEmpty()) null else "$model:$bodyHash:$responseHash"
                }
                TEEMessageSignature.Kind.UNKNOWN -> null
            }
        }
    }

    /**
     * If [text] is not the signed exchange proving the displayed response, returns a message saying
     * whether it is an unrecognized format, a kind mismatch, or a content mismatch; null means it matches.
     */
    fun mismatch(
        text: String,
        kind: TEEMessageSignature.Kind,
        exchange: SignedExchange,
    ): String? {
        // An exact match with any candidate wins before any diagnosis.
        if (text in expected(kind, exchange)) return null
        val parsed = ContentBinding.check(text, exchange)
            ?: return "unrecognized signed-text format"
        // Names only the side whose hash fails; when neither matches, both are named.
        if (!parsed.isBound) return "signed ${if (parsed.requestHashMatches) "response"
            else if (parsed.responseHashMatches) "request" else "request and response"} hash does not match observed content"
        // Reached when the hashes bind but the text still differs from every expected string.
        return "signed text has the wrong prefix for a ${kind.raw} signature"
    }
}
