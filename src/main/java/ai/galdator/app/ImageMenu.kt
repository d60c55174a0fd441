package ai.galdator.app

/**
 * The image context menu's rows and icons, as a pure value.
 */
object ImageMenu {
    /** One menu row: its label and icon name. */
    data class Row(val title: String, val icon: String)

    /**
     * These icon names go to the renderer as plain strings. rows() always lists copy, save and
     * share in that order, skipping any that are unwired.
     */
    const val ICON_COPY = "content_copy"

    const val ICON_SAVE = "download"

    const val ICON_SHARE = "share"

    /**
     * The rows to show. [actions] says which are wired; an unwired one is omitted rather than
     * rendered and greyed.
     */
    fun rows(actions: ImageActions): List<Row> = listOfNotNull(
        Row("copy", ICON_COPY).takeIf { actions.copy != null },
        Row("save", ICON_SAVE).takeIf { actions.save != null },
        Row("share", ICON_SHARE).takeIf { actions.share != null },
    )
}
