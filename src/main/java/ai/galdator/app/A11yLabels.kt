/*
 * Holds fixed lowercase label strings as compile-time constants, so icon-button descriptions and
 * repeated button labels share one spelling wherever they are used.
 */
package ai.galdator.app

/**
 * Icon-button content descriptions and repeated button labels.
 */
internal object A11yLabels {
    const val DISMISS_SHEET = "dismiss"
    const val SHOW_KEY = "show key"
    const val HIDE_KEY = "hide key"
    const val COPY_KEY = "copy key"
    const val COPY_MODEL_ID = "copy model id"
    const val COPY_DEBUG_INFO = "copy debug info"
    const val CANCEL_DOWNLOAD = "cancel download"
    const val CLOSE_SETTINGS = "close settings"
    const val RE_RUN_VERIFICATION = "re-run verification"
}
