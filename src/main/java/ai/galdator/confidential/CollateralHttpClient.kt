package ai.galdator.confidential

/**
 * One HTTP GET for collateral: returns the body and the response headers; transport errors
 * propagate.
 */
interface CollateralHttpClient {
    /**
     * Headers come as a Map, so each header name holds one value.
     */
    suspend fun get(url: String): Pair<ByteArray, Map<String, String>>
}
