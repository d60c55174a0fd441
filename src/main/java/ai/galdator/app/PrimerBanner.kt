package ai.galdator.app

/**
 * The primer banner's text — the title, the subtitle, and the "learn more" link to the primer screen.
 */
internal object PrimerBanner {
    /**
     * Lowercase throughout, matching SUBTITLE and LEARN_MORE below.
     */
    const val TITLE = "new to this? how galdator proves your privacy"
    const val SUBTITLE = "a plain-language walkthrough"
    const val LEARN_MORE = "learn more"
}
