/*
 * Describes a chat image: equality compares id, path, width and height but skips the thumbnail
 * bytes, and the hash uses id alone.
 */
package ai.galdator.app

data class ChatImage(
    val id: String,
    val mime: String,
    val width: Int,
    val height: Int,
    val path: String,
    val thumbnail: ByteArray,
) {
    override fun equals(other: Any?): Boolean =
        other is ChatImage && id == other.id && path == other.path &&
            width == other.width && height == other.height

    override fun hashCode(): Int = id.hashCode()
}
