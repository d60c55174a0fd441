/*
 * Two constant footer strings, both telling users to switch model mid-chat through the message
 * box's model chip.
 */
package ai.galdator.app

/**
 * Footer sentences for the settings screens.
 */
internal object SettingsCopy {
    const val PLACES_FOOTER =
        "manage hosts and keys here. to switch model mid-chat, tap the model chip in the message box."

    /**
     * Unlike PLACES_FOOTER, leaves out host and key management.
     */
    const val PLACES_PAGE_FOOTER =
        "to switch model mid-chat, tap the model chip in the message box \u2014 not here."
}
