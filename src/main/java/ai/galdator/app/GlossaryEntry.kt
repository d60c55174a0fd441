package ai.galdator.app

/** One Glossary entry: a titled, markdown-bodied explainer with a source
 *  link. */
data class GlossaryEntry(
    val id: String,
    val title: String,
    val definition: String,
    val url: String,
) {
    /** The definition split into beats: one per blank-line paragraph,
     *  trimmed, with empty ones dropped. */
    val beats: List<String>
        get() = definition.split("\n\n").map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * primer's definition has two blank-line breaks, so beats yields three beats. The ** markers
     * stay in the text as markdown. beats is recomputed from definition on every read.
     */
    companion object {
        /** The entry explaining how the app proves privacy. */
        val primer = GlossaryEntry(
            id = "primer",
            title = "how galdator proves your privacy",
            definition =
                "your messages are processed inside a **sealed region of the chip** (a TEE) whose memory the machine’s operator can’t read from outside. what the software inside does with your messages is what the published reviews check.\n\nbefore each conversation, galdator checks **Intel- and NVIDIA-signed proofs** that the hardware is genuine, that the images its launch config names are near.ai’s published source, and that your connection is encrypted all the way into that sealed hardware.\n\nit runs the same checks near.ai documents — automatically, on your live data — and **shows you the signed values** so you can re-verify everything yourself.",
            url = "https://docs.near.ai/cloud/verification/",
        )
    }
}
