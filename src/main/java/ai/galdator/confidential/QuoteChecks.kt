package ai.galdator.confidential

/**
 * Quote checks that are decidable from the parsed quote alone, without chaining to Intel's
 * attestation CA.
 */
object QuoteChecks {

    /** Failure reported for a debug TD. */
    const val DEBUG_TD = "Debug mode is enabled"

    /** Failure reported when the advertised `report_data` differs from the quote's. */
    const val REPORT_DATA_DISAGREES = "measurement cross-check mismatch between verifiers"

    /**
     * Whether the TD is a debug TD: bit 0 of `TD_ATTRIBUTES` byte 0. Empty attributes count as debug.
     */
    fun debugEnabled(tdAttributes: ByteArray): Boolean =
        tdAttributes.firstOrNull()?.let { (it.toInt() and 0x01) != 0 } ?: true

    /**
     * Advertised `report_data` == quote `report_data`, lowercase both sides. No advertised value passes.
     */
    fun advertisedMatches(advertised: String?, quoteReportDataHex: String): Boolean =
        advertised == null || advertised.lowercase() == quoteReportDataHex.lowercase()

    /**
     * Whether `mrConfigId` starts with `01 || compose_hash`, lowercase both sides.
     */
    fun mrConfigCommits(mrConfigId: ByteArray, composeSha256Hex: String): Boolean =
        mrConfigId.toHex().lowercase().startsWith("01${composeSha256Hex.lowercase()}")

    /**
     * Failure message for the quote, or null if it passes the local checks or cannot be parsed.
     */
    fun failure(quoteHex: String, advertisedReportData: String? = null): String? {
        val quote = runCatching { QuoteParser.parseHex(quoteHex) }.getOrNull() ?: return null
        if (debugEnabled(quote.body.tdAttributes)) return DEBUG_TD
        if (!advertisedMatches(advertisedReportData, quote.body.reportData.toHex())) {
            return REPORT_DATA_DISAGREES
        }
        return null
    }
}
