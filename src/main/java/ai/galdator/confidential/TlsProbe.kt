package ai.galdator.confidential

/** Fetches [url] and returns the response together with the leaf certificate
 *  the server presented. */
interface TlsProbe {
    /**
     * The result carries status, body and the presented leaf certificate DER.
     */
    suspend fun get(url: String): TlsProbeResult
}
