package ai.galdator.providers

/**
 * Which networks on-device model downloads are allowed to run over.
 */
enum class DownloadNetwork {
    /**
     * Restricts downloads to Wi-Fi; ANY lifts that restriction.
     */
    WIFI_ONLY,
    ANY,
}
