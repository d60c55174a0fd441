package ai.galdator.inference

import java.util.Base64

/** One image on the wire: decoded bytes + MIME. Encoded as an OpenAI `image_url` content part. */
class WireImage(val mime: String, val bytes: ByteArray) {
    /** OpenAI-standard multimodal content part carrying the image as a base64 `data:` URL. */
    fun part(): Map<String, Any> = mapOf(
        "type" to "image_url",
        "image_url" to mapOf(
            "url" to "data:$mime;base64," +
                Base64.getEncoder().encodeToString(bytes),
        ),
    )
}
