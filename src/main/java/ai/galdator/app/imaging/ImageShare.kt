package ai.galdator.app.imaging

/**
 * One photo out, as the parts of a send intent.
 *
 * `createChooser(intent, title = null)`: the chooser is shown without a title of ours.
 */
data class ImageShare(
    val action: String,
    val type: String,
    val stream: String,
    val clip: String?,
    val grantRead: Boolean,
    val clipMimeTypes: List<String> = emptyList(),
) {
    companion object {
        /**
         * Same value as Intent.ACTION_SEND, held as a plain string, so this class uses no Android
         * types.
         */
        const val ACTION_SEND = "android.intent.action.SEND"

        /**
         * One photo out: the same URI as both stream and clip, with a read grant.
         */
        fun of(
            contentUri: String,
            mime: String,
        ): ImageShare = ImageShare(ACTION_SEND, mime, contentUri, contentUri, true, listOf(mime))
    }
}
