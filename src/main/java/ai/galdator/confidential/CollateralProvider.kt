package ai.galdator.confidential

/**
 * Supplies the collateral for a quote.
 */
interface CollateralProvider {
    /**
     * Builds the collateral for [rawQuote] as JSON bytes. Throws when the collateral can't be
     * built.
     */
    suspend fun collateralJson(rawQuote: ByteArray): ByteArray
}
