package ai.galdator.app

/**
 * The entries on a reply's long-press menu.
 */
object ReplyMenu {
    /**
     * Entry labels as written; both are lowercase like the marker copy.
     */
    const val COPY = "copy"
    const val THINK_HARDER = "think harder"
}
