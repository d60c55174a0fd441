package ai.galdator.chat

/**
 * Merges a draft back into the composer: non-blank draft text is appended after a blank line, draft images are added
 * unless an image with the same bytes is already present, and [Result.overLimit] tells whether the merged set holds
 * more than `limit` images.
 */
object ComposerReturn {
    data class Result<I>(val text: String, val images: List<I>, val overLimit: Boolean)

    fun <I> afterReturn(
        questionText: String,
        questionImages: List<I>,
        draftText: String,
        draftImages: List<I>,
        limit: Int,
        bytes: (I) -> ByteArray,
    ): Result<I> {
        /**
         * A blank draft leaves questionText unchanged, with no trailing blank line. For example,
         * "Q" and "D" give "Q\n\nD".
         */
        val text = if (draftText.isBlank()) questionText else "$questionText\n\n$draftText"
        val merged = questionImages.toMutableList()
        for (image in draftImages) {
            val content = bytes(image)
            // Images are compared by content. Repeats within the draft are dropped as well, since
            // merged grows as the loop runs.
            if (merged.any { bytes(it).contentEquals(content) }) continue
            merged += image
        }
        /**
         * Excess images are reported, not trimmed: with limit 4, five merged images are all
         * returned and overLimit is true.
         */
        return Result(text, merged, merged.size > limit)
    }
}
