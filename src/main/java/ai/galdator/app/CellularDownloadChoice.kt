package ai.galdator.app

/** The three answers to "download the AI now?", each with its display label. */
internal enum class CellularDownloadChoice(val label: String) {
    /**
     * Labels are lowercase display text, separate from the constant names.
     */
    DOWNLOAD_NOW("download now"),
    WAIT_FOR_WIFI("wait for wi-fi"),
    NOT_NOW("not now"),
}
