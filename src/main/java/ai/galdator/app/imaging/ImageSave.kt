package ai.galdator.app.imaging

/**
 * Storing one photo on the phone is a name plus a type: MediaStore files by MIME.
 */
data class ImageSave(
    val displayName: String,
    val mimeType: String,
    /**
     * galdator's own directory in the shared photo collection, so the file does not land in the
     * Pictures/ root among the user's own photos.
     */
    val relativePath: String,
) {
    companion object {
        /** One home for where saved photos go. */
        const val RELATIVE_PATH = "Pictures/galdator"

        /** The toast after a save: only a successful save is announced. */
        fun toastAfter(saved: Boolean): String? = if (saved) "saved to photos" else null

        /**
         * A fixed name built from the id, with every character outside [A-Za-z0-9_-] replaced,
         * and an extension that matches the MIME type.
         */
        fun of(
            id: String,
            mime: String,
        ): ImageSave {
            // Every other MIME type, image/jpeg included, gets "jpg", while mimeType is stored
            // unchanged.
            val ext = when (mime) {
                "image/png" -> "png"
                "image/gif" -> "gif"
                else -> "jpg"
            }
            // Each disallowed character is replaced one for one, so "a/b c" gives
            // "galdator-a-b-c.jpg". Distinct ids such as "a/b" and "a.b" yield the same name.
            val stem = Regex("[^A-Za-z0-9_-]").replace(id, "-")
            return ImageSave("galdator-$stem.$ext", mime, RELATIVE_PATH)
        }
    }
}
