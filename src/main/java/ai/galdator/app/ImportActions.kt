package ai.galdator.app

/**
 * The import sheet's bar-and-button action logic: which button and which cancel each sheet state
 * shows.
 *
 * Kept pure (no Compose) so the footer decision can be tested apart from the layout it feeds.
 */
object ImportActions {
    /**
     * Whether a confirm state has nothing to import: either no chats ([ImportCopy.empty]) or no
     * new ones ([ImportCopy.nothingNew]).
     */
    private fun nothingToImport(state: ChatImportUi): Boolean = when (state) {
        is ChatImportUi.Confirm -> ImportCopy.nothingNew(state.preview) || ImportCopy.empty(state.preview)
        else -> false
    }

    /** Which cancel the bar shows. */
    enum class Bar { CANCEL, NONE }

    /**
     * Which button the footer shows. `IMPORT_GREYED` when nothing is importable, `DONE` closes,
     * `PROGRESS` while importing.
     */
    enum class Bottom { IMPORT, IMPORT_GREYED, DONE, PROGRESS }

    /** The bar for [state]: no cancel while importing, once finished, or when there is nothing to import. */
    fun bar(state: ChatImportUi): Bar = when (state) {
        is ChatImportUi.Importing -> Bar.NONE
        is ChatImportUi.Finished -> Bar.NONE
        // Nothing to import — only "Done" closes the sheet.
        else -> if (nothingToImport(state)) Bar.NONE else Bar.CANCEL
    }

    /** The footer button for [state]. */
    fun bottom(state: ChatImportUi): Bottom = when (state) {
        is ChatImportUi.Importing -> Bottom.PROGRESS
        is ChatImportUi.Finished -> Bottom.DONE
        // Nothing to import: "Done" closes instead of an Import button.
        else -> if (nothingToImport(state)) {
            // nothingToImport is checked before chatsImported, so an empty or all-duplicate
            // preview shows DONE rather than a greyed Import. It pairs with bar() returning NONE
            // for the same states, which leaves DONE as the only exit. IMPORT_GREYED is left for
            // other non-terminal states, or for a Confirm that has chats but imports none.
            Bottom.DONE
        } else {
            // Import is enabled only when the preview has at least one importable chat.
            if (state is ChatImportUi.Confirm && state.preview.chatsImported > 0) Bottom.IMPORT else Bottom.IMPORT_GREYED
        }
    }
}
