package ai.galdator.confidential

import java.security.MessageDigest
import java.util.Locale

/**
 * The content-binding result: whether the signed hashes (`request_hash`, `response_hash`) cover exactly what was sent and received.
 */
data class ContentBinding(
    val requestHashMatches: Boolean,
    val responseHashMatches: Boolean,
) {
    /** Both halves bind: the receipt covers this exact exchange. */
    val isBound: Boolean get() = requestHashMatches && responseHashMatches

    companion object {
        /**
         * Checks that the signed [text] covers the [exchange]. The signed text is `"<model>:<request_hash>:<response_hash>"` (or
         * `"<request_hash>:<response_hash>"`); we take the **last two** colon-separated fields as the request/response hashes. The request
         * hash matches if the `sha256` of any candidate body ([SignedExchange.requestBodyCandidates]) equals `request_hash`. Returns `null`
         * if the signed text does not have two or three colon-separated fields.
         *
         * The response hash is compared against [SignedExchange.responseText].
         */
        fun check(text: String, exchange: SignedExchange): ContentBinding? {
            // "m:ab:cd" and "ab:cd" both yield request "ab" and response "cd". A model name
            // containing ':' gives four or more parts and returns null.
            val parts: List<String> = text.split(":")
            // We bind by the LAST two fields (the trailing (request_hash, response_hash) pair), whatever the optional leading field is.
            // Any other field count → null.
            if (parts.size != 2 && parts.size != 3) return null
            // Both signed hashes are lowercased, so the comparisons below match only if sha256Hex
            // also yields lowercase hex.
            val signedRequestHash: String = parts[parts.size - 2].lowercase(Locale.ROOT)
            val signedResponseHash: String = parts[parts.size - 1].lowercase(Locale.ROOT)
            // Any one matching candidate is enough. An empty candidate list never matches.
            val requestHashMatches: Boolean = signedRequestHash in exchange.requestBodyCandidates.map { sha256Hex(it) }
            // toByteArray() encodes UTF-8, so the signed hash must be over the UTF-8 bytes of the
            // response text.
            val responseHashMatches: Boolean = sha256Hex(exchange.responseText.toByteArray()) == signedResponseHash
            return ContentBinding(requestHashMatches, responseHashMatches)
        }

        /** Hex-encoded SHA-256 of [b]. */
        internal fun sha256Hex(b: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(b).toHex()
    }
}
