package ai.galdator.confidential

/**
 * The bytes of the signed exchange the app observed. `requestBodyCandidates` holds each request
 * body variant the signature may cover; `responseText` is the observed response.
 */
data class SignedExchange(
    val requestBodyCandidates: List<ByteArray>,
    val responseText: String,
)
