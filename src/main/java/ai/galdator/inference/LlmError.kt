package ai.galdator.inference

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * a failure while talking to a provider (or the brave grounding layer), carrying the raw
 * diagnostic context that a user message alone can't replay: the endpoint, the request headers and body,
 * the prior message history, and the raw response body.
 */
class LlmError(
    /** where the failure happened. */
    val source: Source,
    /** the short message the chat surface shows inline. */
    val userMessage: String,
    /** the http status, when there was a response. null for transport failures (no connectivity, timeout, …). */
    val httpStatus: Int? = null,
    /** the exact URL that was hit. null when there was no request yet (e.g. a stream decode failure). */
    val url: String? = null,
    /** the headers sent with the request. */
    val requestHeaders: Map<String, String>? = null,
    /** the exact request body as JSON, when known. */
    val requestBodyJson: String? = null,
    /** the prior message history, when known. */
    val messageHistory: String? = null,
    /** raw response body. null when there was none. */
    val responseBody: String? = null,
    /** the underlying error, when there was one. */
    val underlyingError: Throwable? = null,
) : Exception(userMessage, underlyingError) {

    /** where in the pipeline an error came from. */
    sealed interface Source {
        /** the chat-completion provider. `name` is the friendly provider name. */
        data class Provider(val name: String) : Source

        /** the brave web-search grounding layer. */
        object BraveGrounding : Source
    }

    /** true when the response means the error was the user's key that got rejected. */
    val isKeyRejection: Boolean
        get() = when (httpStatus) {
            // 402 counts as a key rejection for both sources, even though its message is about
            // credits.
            401, 402, 403 -> true
            // a 422 counts as a key rejection only for brave, and only when its error code says
            // the subscription token is invalid; a provider 422 is a request-format failure.
            422 -> source == Source.BraveGrounding && braveTokenInvalid(responseBody.orEmpty())
            else -> false
        }

    companion object {
        /** maps an http status to a friendly message for a provider call. */
        fun providerMessage(httpStatus: Int, provider: String): String = when (httpStatus) {
            401 -> "$provider rejected the request (http 401). your api key may be invalid or missing."
            402 -> "$provider has no credits, or the balance is too low (http 402). add credits, then retry."
            403 -> "$provider denied access (http 403). your api key may not have permission for this model."
            404 -> "$provider endpoint not found (http 404). check the server address in settings → places & keys."
            422 -> "$provider rejected the request format (http 422). the model name may be invalid."
            429 -> "$provider rate limit reached (http 429). try again in a moment."
            in 500..599 -> "$provider server error (http $httpStatus). the service may be down for a moment."
            else -> "$provider returned an error (http $httpStatus)."
        }

        /**
         * like [providerMessage] but uses the provider's own error detail instead when the body has one.
         * reads the common `{"error":{"message":…}}` envelope, with a top-level "detail" fallback.
         */
        fun apiErrorMessage(responseBody: String, httpStatus: Int, provider: String): String {
            // only non-empty json strings count; numbers, booleans, nulls and "" are skipped.
            fun str(json: JsonObject, key: String): String? =
                (json[key] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content?.takeIf(String::isNotEmpty)

            val base = providerMessage(httpStatus, provider)
            // a body that is empty, isn't json or isn't a json object falls back to the
            // status-only message. parse exceptions never escape.
            val obj = runCatching { Json.parseToJsonElement(responseBody) }.getOrNull()
                ?.let { it as? JsonObject }
                ?: return base
            // top-level envelope: {"detail":"…"}
            problemDetailsMessage(obj, httpStatus, provider)?.let { return it }
            val errorObj = obj["error"]?.let { element -> element as? JsonObject } ?: return base
            // order is fixed: error.message, then error.detail, then each error.meta.errors[].msg.
            // e.g. `{"error":{"message":"bad","meta":{"errors":[{"msg":"x"}]}}}` at 422 from "p"
            // gives "p (http 422): bad — x".
            val messages = buildList {
                str(errorObj, "message")?.let(::add)
                str(errorObj, "detail")?.let(::add)
                (errorObj["meta"] as? JsonObject)?.get("errors")?.let { errors ->
                    (errors as? JsonArray)?.forEach { item ->
                        (item as? JsonObject)?.get("msg")?.let { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content }
                            ?.takeIf(String::isNotEmpty)
                            ?.let(::add)
                    }
                }
            }
            // an error object without any usable string falls back to the status-only message
            // rather than an empty detail.
            if (messages.isEmpty()) return base
            return "$provider (http $httpStatus): ${messages.joinToString(" — ")}"
        }

        fun problemDetailsMessage(json: JsonObject, httpStatus: Int, provider: String): String? {
            // a body with an "error" key is left to the `{"error":{…}}` parsing in
            // [apiErrorMessage]; this reads only bodies where "detail" sits at the top level.
            if (json["error"] != null) return null
            val detail = (json["detail"] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
                ?.takeIf(String::isNotEmpty) ?: return null
            // a 404 whose detail starts with "Function " means the model isn't served on this account.
            if (httpStatus == 404 && detail.startsWith("Function ")) {
                return "$provider doesn't serve this model on your account (http 404). pick another model in where."
            }
            return "$provider (http $httpStatus): $detail"
        }

        /** maps a brave http status to a friendly message. */
        fun groundingMessage(httpStatus: Int, responseBody: String = ""): String = when (httpStatus) {
            401 -> "brave web search failed (http 401). check your brave api key in settings → search."
            402 -> "brave web search failed (http 402). your brave api subscription has run out of credits."
            403 -> "brave web search denied (http 403). your api key may not have access to this endpoint."
            429 -> "brave web search rate limit reached (http 429). try again in a moment."
            else -> when {
                // statuses other than 401, 402, 403 and 429 (such as 422) still need the body to
                // tell a bad key from another failure.
                braveTokenInvalid(responseBody) -> {
                    val detail = braveErrorDetail(responseBody)
                    "brave web search rejected the api key (http $httpStatus): " +
                        "${detail ?: "the key isn't valid."} check your brave api key in settings → search."
                }
                else -> {
                    val detail = braveErrorDetail(responseBody)
                    "brave web search returned an error (http $httpStatus)${detail?.let { ": $it" } ?: "."}"
                }
            }
        }

        /**
         * false when the body doesn't parse, has no error object, or carries any other code.
         */
        fun braveTokenInvalid(responseBody: String): Boolean =
            braveError(responseBody)?.get("code")?.let { (it as? JsonPrimitive)?.content } == "SUBSCRIPTION_TOKEN_INVALID"

        fun braveErrorDetail(responseBody: String): String? =
            braveError(responseBody)?.let {
                (it["detail"] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content?.takeIf(String::isNotEmpty)
            }

        /**
         * returns null on any parse failure, so callers treat a malformed body as having no brave
         * error.
         */
        private fun braveError(responseBody: String): JsonObject? =
            runCatching {
                (Json.parseToJsonElement(responseBody) as? JsonObject)?.get("error")?.let { element: JsonElement -> element as? JsonObject }
            }.getOrNull()
    }
}
