package ai.galdator.app.imaging

import ai.galdator.chat.ChatRepository

/** The words the images surface puts on screen, in one file. */
object ImageCopy {

    const val UNREADABLE = "this image couldn't be read"

    fun upTo(limit: Int) = "up to $limit images per message"

    const val CHOOSE_PHOTOS = "choose photos"
    const val TAKE_PHOTO = "take photo"

    /** Attach options; the camera entry is offered only when there is a camera. */
    fun attachSheet(hasCamera: Boolean): List<String> =
        if (hasCamera) listOf(TAKE_PHOTO, CHOOSE_PHOTOS) else listOf(CHOOSE_PHOTOS)

    const val ATTACH_FOOTNOTE =
        "photos are resized on this phone and their location is removed before they're sent."
    const val ATTACH = "attach images"

    /** Placeholder for an image earlier in the thread. */
    const val EARLIER_LINE = "[image earlier in this chat]"

    fun preview(n: Int) = ChatRepository.imagesTitle(n)
    const val SAVE = "save"
    const val SHARE = "share"
    const val DONE = "done"
    const val SAVED = "saved to photos"

    /**
     * Only 1 takes the singular. 0 and every other count read as plural, as in the other counted
     * lines here.
     */
    fun leftOutCantSee(n: Int): String = if (n == 1)
        "1 earlier image wasn't sent: this model can't see images"
    else "$n earlier images weren't sent: this model can't see images"
    fun leftOutForSize(n: Int): String = if (n == 1)
        "1 earlier image wasn't sent, to keep the request small"
    else "$n earlier images weren't sent, to keep the request small"

    const val OFFER_DOWNLOAD_TITLE = "use images on this phone?"
    const val OFFER_DOWNLOAD_BODY =
        "this phone's fastest model can't see images. images need a second model, " +
        "2.6 GB. your text chats stay on the faster one."
    const val OFFER_DOWNLOAD = "download"
    const val OFFER_NOT_NOW = "not now"

    fun imported(n: Int) = if (n == 1) "1 image imported." else "$n images imported."
    fun importSkipped(n: Int) = if (n == 1)
        "1 image couldn't be imported."
    else "$n images couldn't be imported."

    /** One line describing an image: its type, size and pixel dimensions. */
    fun requestLine(type: String, bytes: Int, width: Int, height: Int) =
        "image · $type · ${kb(bytes)} · ${width}×$height"

    private fun kb(bytes: Int) = when {
        // Rounds to the nearest KB and never shows 0: 100 bytes gives 1 KB and 1536 gives 2 KB.
        // From 1 MiB up it shows one decimal, so 1572864 gives 1.5 MB.
        bytes < 1024 * 1024 -> "${((bytes + 512) / 1024).coerceAtLeast(1)} KB"
        else -> "%.1f MB".format(bytes / 1048576.0)
    }
}
