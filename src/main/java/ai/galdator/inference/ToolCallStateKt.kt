@file:JvmName("ToolCallStateKt")

package ai.galdator.inference

/**
 * A request-content value for [text] plus multimodal [images]: bare
 * string when there are no images, else a parts array — text part first
 * (when non-empty), then one part per image.
 */
internal fun wireContent(text: String, images: List<WireImage>): Any =
    if (images.isEmpty()) text
    else (if (text.isEmpty()) emptyList() else listOf(mapOf("type" to "text", "text" to text))) +
        images.map { it.part() }
