package ai.galdator.confidential

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okhttp3.OkHttpClient

object AttestationService {

    /**
     * Every field defaults to null, so a response that leaves out any of these keys still decodes.
     */
    @Serializable
    data class Info(
        @SerialName("compose_hash") val composeHash: String? = null,
        @SerialName("os_image_hash") val osImageHash: String? = null,
        @SerialName("tcb_info") val tcbInfo: TcbInfo? = null,
    )

    /**
     * Indirection over the byte-capped GET.
     */
    interface LimitedHttp {
        /**
         * Returns the status code paired with the body bytes; the body is nullable, so callers
         * must handle a status with no bytes.
         */
        suspend fun getLimited(url: String, headers: Map<String, String>, limit: Int): Pair<Int, ByteArray?>
    }

    data class ModelAttestationData(
        val ed25519PubKey: ByteArray,
        val quoteVerification: TdxVerificationResult?,
        val gpuArch: String?,
        val intelQuote: String?,
        val nonce: String?,
        val nvidiaPayload: String?,
        val osImageHash: String?,
        // The raw attestation fields the server *advertises*. Null when not provided.
        val advertisedReportData: String? = null,
        val appCompose: String? = null,
    )

    /**
     * Live [LimitedHttp] over the OkHttp client. Resolves the client per call.
     */
    class OkHttpAttestation(private val client: () -> OkHttpClient) :
        suspend (String, Map<String, String>) -> Pair<Int, ByteArray>, LimitedHttp {

        /**
         * Reads the whole body with no byte cap; only getLimited bounds the response size.
         */
        override suspend fun invoke(url: String, headers: Map<String, String>): Pair<Int, ByteArray> =
            callCancellable(client(), url, headers) { resp, _ -> resp.code to resp.body.bytes() }

        /**
         * Calls client() again, so each request uses whichever client the supplier returns at that
         * moment.
         */
        override suspend fun getLimited(url: String, headers: Map<String, String>, limit: Int) =
            AttestationService.getLimited(client(), url, headers, limit)
    }
}
