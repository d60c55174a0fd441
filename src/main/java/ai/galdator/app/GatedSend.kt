package ai.galdator.app

/**
 * The prompt and images held while a gate is open, kept apart from the
 * composer. [promptAfter]/[imagesAfter] clear the composer only while it
 * still holds exactly [prompt]/[images], so other input is never clobbered.
 */
data class GatedSend<I>(val prompt: String, val images: List<I>) {
    /** Empty when the composer still holds [prompt]; otherwise the
     *  composer's text unchanged. */
    fun promptAfter(current: String): String = if (current == prompt) "" else current
    /**
     * Lists compare element by element, so an equal but different list instance still clears.
     */
    fun imagesAfter(current: List<I>): List<I> = if (current == images) emptyList() else current

    companion object {
        /** Keeps an existing payload; otherwise takes the composer's
         *  prompt/images, or null when both are blank/empty. */
        fun <I> orComposer(gated: GatedSend<I>?, prompt: String, images: List<I>): GatedSend<I>? {
            // An existing payload wins even if the composer has changed since.
            if (gated != null) return gated
            val candidate = GatedSend(prompt, images)
            // Images with a blank prompt still make a payload. A whitespace-only prompt is kept
            // as-is.
            return if (candidate.prompt.isBlank() && candidate.images.isEmpty()) null else candidate
        }
    }
}
