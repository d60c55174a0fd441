package ai.galdator.app.imaging

/** The composer's image rule: how many images a draft may still take, and what a batch adds. */
object ComposerImages {

    /** What a landed batch leaves in the draft, with the note to show beside it (null: none). */
    data class Added(val kept: List<ImageDecodeFrame.Decoded>, val note: String?)

    /** Slots left under [limit] once [have] images and [pending] reads still in flight are counted. */
    fun room(limit: Int, have: Int, pending: Int): Int = (limit - have - pending).coerceAtLeast(0)

    /** The cap's note when [count] images are more than [limit] allows, else null. */
    fun overLimitNote(count: Int, limit: Int): String? = if (count > limit) ImageCopy.upTo(limit) else null

    /**
     * Appends the decoded frames of [frames] to [draft] up to [limit]. Frames past the cap are left
     * out with the cap's note; a rejected frame gives the unreadable note.
     */
    fun add(draft: List<ImageDecodeFrame.Decoded>, frames: List<ImageDecodeFrame>, limit: Int): Added {
        val decoded = frames.filterIsInstance<ImageDecodeFrame.Decoded>()
        val kept = (draft + decoded).take(limit.coerceAtLeast(draft.size))
        val note = when {
            draft.size + decoded.size > kept.size -> ImageCopy.upTo(limit)
            decoded.size < frames.size -> ImageCopy.UNREADABLE
            else -> null
        }
        return Added(kept, note)
    }
}
