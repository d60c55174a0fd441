package ai.galdator.app.imaging

import ai.galdator.inference.WireImage
import ai.galdator.inference.WireMessage

/**
 * What reaches the wire when prompts and history are assembled. Pure: nothing here touches a
 * server.
 *
 * The fresh prompt images and the history images share one budget. What is not resent becomes
 * text, never silence: every image the model could not see is said in the message content, for
 * the server path and the on-device path alike.
 */
internal object ImageHistory {
    /** Bytes of image data that reach the wire per backend call. */
    const val MAX_BYTES: Long = 8L * 1024 * 1024
    /** Photos per call. */
    const val MAX_IMAGES: Int = 10
    /** The words that stand where an elided image used to be. */
    const val EARLIER =
        "[image earlier in this chat]"

    /**
     * leftOut counts images dropped from the fresh prompt and from history together.
     */
    data class Result(
        val history: List<WireMessage>,
        val promptImages: List<WireImage>,
        /** Images that did not reach the model. */
        val leftOut: Int,
    )

    /**
     * Assembles both the fresh prompt images and the history under one budget. The prompt images
     * are budgeted first, then the history from newest to oldest.
     */
    fun apply(
        history: List<WireMessage>,
        promptImages: List<WireImage>,
        vision: Boolean,
    ): Result {
        var used = 0L
        var count = 0
        var elided = 0
        /**
         * Greedy with no early stop: an image that does not fit is skipped, and later smaller ones
         * can still fit. With 7 MiB used, a 2 MiB image is dropped but a following 1 MiB one is
         * kept (8 MiB total). Without vision, every image is elided.
         */
        fun keep(img: WireImage): Boolean {
            val fits = vision && count < MAX_IMAGES && used + img.bytes.size <= MAX_BYTES
            if (fits) { count++; used += img.bytes.size } else elided++
            return fits
        }
        /**
         * Prompt images are budgeted first, so they take from the shared count and bytes before
         * any history image.
         */
        val prompt = promptImages.filter(::keep)
        // Walk newest -> oldest: the budget is spent on the turns closest to the question asked.
        val trimmed =
            history
                .asReversed()
                .map { m ->
                    if (m.images.isEmpty()) {
                        m
                    } else {
                        // Each message's images are also budgeted newest first. The second
                        // reversal puts the pairs back in message order, so kept images keep their
                        // order.
                        val pairs = m.images.asReversed().map { img -> img to keep(img) }.asReversed()
                        val kept = pairs.filter { it.second }.map { it.first }
                        val gone = pairs.count { !it.second }
                        // Empty content is left out, so the text never opens with a blank
                        // paragraph. For example, "hi" with two dropped images becomes "hi", then
                        // two EARLIER lines, separated by blank lines.
                        val content = if (gone == 0) {
                            m.content
                        } else {
                            // Each dropped image is replaced by a line of text in the message.
                            (listOf(m.content).filter { it.isNotEmpty() } + List(gone) { EARLIER }).joinToString("\n\n")
                        }
                        m.copy(content = content, images = kept)
                    }
                }.asReversed()
        return Result(trimmed, prompt, elided)
    }

    /**
     * Assembly for the on-device path.
     *
     * [prepare] is applied only to images within [maxImages]; its output is sent as JPEG. An image
     * past the limit, or one [prepare] returns null for, is left out and said in the content.
     * Budgeted in the same order as the server path: prompt images first, then history from
     * newest to oldest.
     */
    fun applyOnDevice(
        history: List<WireMessage>,
        promptImages: List<WireImage>,
        maxImages: Int = MAX_IMAGES,
        prepare: (ByteArray) -> ByteArray?,
    ): Result {
        var count = 0
        var elided = 0
        fun take(img: WireImage): WireImage? {
            // Once maxImages is reached, prepare is not called again. There is no byte budget on
            // this path, only a count.
            val shrunk = if (count < maxImages) prepare(img.bytes) else null
            return if (shrunk != null) {
                count++
                WireImage("image/jpeg", shrunk)
            } else {
                elided++
                null
            }
        }
        val prompt = promptImages.mapNotNull(::take)
        val trimmed =
            history
                .asReversed()
                .map { m ->
                    if (m.images.isEmpty()) {
                        m
                    } else {
                        // take runs newest first inside the message, and filterNotNull runs after
                        // the order is restored.
                        val kept = m.images.asReversed().map(::take).asReversed().filterNotNull()
                        // Counts both images past the limit and images that prepare returned null
                        // for.
                        val gone = m.images.size - kept.size
                        val content = if (gone == 0) {
                            m.content
                        } else {
                            (listOf(m.content).filter { it.isNotEmpty() } + List(gone) { EARLIER })
                                .joinToString("\n\n")
                        }
                        m.copy(content = content, images = kept)
                    }
                }.asReversed()
        return Result(trimmed, prompt, elided)
    }
}
