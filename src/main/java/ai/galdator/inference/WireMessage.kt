package ai.galdator.inference

/** One turn on the wire: role, text content, and optionally attached images. */
data class WireMessage(
    val role: String,
    val content: String,
    val images: List<WireImage> = emptyList(),
)
