package ai.galdator.confidential

/** A raw provider response — status, headers and body bytes. */
data class ProvenanceResponse(
    val status: Int,
    val headers: Map<String, String>,
    val body: ByteArray,
)
