/*
 * Models a parsed Intel TDX quote as a header, a TD report body and signature data. The header
 * flags classify the quote type. The body projects its registers into a TdxMeasurements for
 * comparison.
 */
package ai.galdator.confidential

/** Intel TDX quote. */
class TdxQuote(
    val header: Header,
    val body: TdReportBody,
    val signature: SignatureData,
) {
    class Header(
        val version: Int,
        val attestationKeyType: Int,
        val teeType: Long,
        val qeVendorId: ByteArray,
        val userData: ByteArray,
    ) {
        /**
         * Only the exact TEE type value 0x81, which the TDX quote format uses, counts as TDX.
         */
        val isTdx: Boolean get() = teeType == 0x81L
        val isEcdsa256: Boolean get() = attestationKeyType == 2
    }

    /**
     * The three quoting enclave fields default to null, so a quote can be built without them.
     */
    class SignatureData(
        val ecdsaSignature: ByteArray,
        val attestationPublicKey: ByteArray,
        val certificateChainPem: List<String>,
        val rawCertificationData: ByteArray,
        val qeReport: ByteArray? = null,
        val qeReportSignature: ByteArray? = null,
        val qeAuthData: ByteArray? = null,
    )

    class TdReportBody(
        val teeTcbSvn: ByteArray,
        val mrSeam: ByteArray,
        val mrSignerSeam: ByteArray,
        val seamAttributes: ByteArray,
        val tdAttributes: ByteArray,
        val xfam: ByteArray,
        val mrtd: ByteArray,
        val mrConfigId: ByteArray,
        val mrOwner: ByteArray,
        val mrOwnerConfig: ByteArray,
        val rtmr0: ByteArray,
        val rtmr1: ByteArray,
        val rtmr2: ByteArray,
        val rtmr3: ByteArray,
        val reportData: ByteArray,
    ) {
        /**
         * Builds a new object on every access, passing the same array references. It leaves out
         * TCB SVN, signer, attributes, XFAM and owner-config.
         */
        val measurements: TdxMeasurements
            get() = TdxMeasurements(
                mrtd = mrtd, mrSeam = mrSeam, mrConfigId = mrConfigId, mrOwner = mrOwner,
                rtmr0 = rtmr0, rtmr1 = rtmr1, rtmr2 = rtmr2, rtmr3 = rtmr3,
                reportData = reportData,
            )
    }
}
