package ai.galdator.providers

/**
 * The question asked before an on-device model download starts on a paid or limited network, and
 * the label of a download parked until Wi-Fi. The answers are the app's cellular download choices.
 */
object CellularDownloadGate {

    /** Why the download waits on the user. */
    enum class Reason {
        /** The path is cellular or metered. */
        MOBILE_DATA,
        /** Data Saver is on for this metered path. */
        DATA_SAVER,
    }

    fun title(reason: Reason): String = when (reason) {
        Reason.MOBILE_DATA -> "download on mobile data?"
        Reason.DATA_SAVER -> "data saver is on"
    }

    fun message(reason: Reason, model: LocalModel): String {
        val what = "${model.displayName.lowercase()} is ${model.sizeLabel.lowercase()}."
        return when (reason) {
            Reason.MOBILE_DATA -> "$what downloading it now uses mobile data, or it can wait for wi-fi."
            Reason.DATA_SAVER -> "$what data saver limits this network; download it now anyway, or wait for wi-fi."
        }
    }

    /** Shown while a wifi-only download is parked; null while it runs. */
    fun waitingLabel(network: DownloadNetwork, parked: Boolean): String? =
        if (parked && network == DownloadNetwork.WIFI_ONLY) "waiting for wi-fi" else null
}
