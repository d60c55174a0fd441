package ai.galdator.app.imaging

/** What a paste into the composer carries that can become images. */
object ComposerPaste {

    /** One clip item: its uri, if it has one, and its own MIME type, if known. */
    data class Item(val uri: String?, val mimeType: String?)

    /**
     * The image uris of a paste, at most [room]: items whose own type is an image, or, for items
     * with no type, when one of the clip's [texts] (its MIME types) is an image type.
     */
    fun imageUris(texts: List<String>, items: List<Item>, room: Int): List<String> {
        val clipIsImage = texts.any { isImage(it) }
        return items
            .filter { it.uri != null && (it.mimeType?.let(::isImage) ?: clipIsImage) }
            .mapNotNull { it.uri }
            .take(room.coerceAtLeast(0))
    }

    /** The bytes of a pasted image data URL, or null when [DataUrl] refuses it. */
    fun dataUrlBytes(url: String): ByteArray? = (DataUrl.decode(url) as? DataUrl.Result.Bytes)?.bytes

    private fun isImage(type: String) = type.trim().lowercase().startsWith("image/")
}
