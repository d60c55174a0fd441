package ai.galdator.confidential

import java.io.ByteArrayInputStream
import java.math.BigInteger
import java.security.cert.CertificateFactory
import java.security.cert.CertPathValidator
import java.security.cert.PKIXParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate
import java.security.interfaces.ECPublicKey
import kotlin.experimental.and

import org.bouncycastle.asn1.x9.X9ECParameters
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.signers.ECDSASigner

/**
 * Verifies a TDX quote end to end: ECDSA v4 signature, attestation-key binding,
 * and the Intel certificate chain.
 *
 * 1. **Attestation-key binding** (v4). Re-derive a public key from the chain's leaf
 *    cert, confirm it signed the QE report, pin `MRSIGNER` to the Intel TD-QE signing
 *    identity, and confirm `report_data == SHA256(attestation_key || QE_Auth_Data)`.
 * 2. **Intel chain.** The certificate chain from the quote is validated against the
 *    pinned Intel SGX Root CA.
 */
object TdxQuoteVerifier {

    // Intel SGX Root CA.
    const val INTEL_SGX_ROOT_CA_PEM =
        """-----BEGIN CERTIFICATE-----
MIICjzCCAjSgAwIBAgIUImUM1lqdNInzg7SVUr9QGzknBqwwCgYIKoZIzj0EAwIw
aDEaMBgGA1UEAwwRSW50ZWwgU0dYIFJvb3QgQ0ExGjAYBgNVBAoMEUludGVsIENv
cnBvcmF0aW9uMRQwEgYDVQQHDAtTYW50YSBDbGFyYTELMAkGA1UECAwCQ0ExCzAJ
BgNVBAYTAlVTMB4XDTE4MDUyMTEwNDExMVoXDTQ5MTIzMTIzNTk1OVowaDEaMBgG
A1UEAwwRSW50ZWwgU0dYIFJvb3QgQ0ExGjAYBgNVBAoMEUludGVsIENvcnBvcmF0
aW9uMRQwEgYDVQQHDAtTYW50YSBDbGFyYTELMAkGA1UECAwCQ0ExCzAJBgNVBAYT
AlVTMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEC6nEwMDIYZOj/iPWsCzaEKi7
1OiOSLRFhWGjbnBVJfVnkY4u3IjkDYYL0MxO4mqsyYjlBalTVYxFP2sJBK5zlKOB
uzCBuDAfBgNVHSMEGDAWgBQiZQzWWp00ifODtJVSv1AbOScGrDBSBgNVHR8ESzBJ
MEegRaBDhkFodHRwczovL2NlcnRpZmljYXRlcy50cnVzdGVkc2VydmljZXMuaW50
ZWwuY29tL0ludGVsU0dYUm9vdENBLmRlcjAdBgNVHQ4EFgQUImUM1lqdNInzg7SV
Ur9QGzknBqwwDgYDVR0PAQH/BAQDAgEGMBIGA1UdEwEB/wQIMAYBAf8CAQEwCgYI
KoZIzj0EAwIDSQAwRgIhAOW/5QkR+S9CiSDcNoowLuPRLsWGf/Yi7GSX94BgwTwg
AiEA4fQ+jnO5kDrAhLUo0uX2cp1L7wQUNBJdBAe4zJpuHgg=
-----END CERTIFICATE-----"""

    // Sha256 fingerprint of the Intel SGX Root CA.
    const val INTEL_ROOT_CA_FINGERPRINT =
        "93904fec979aa67314a1fce9097956023eeb2146c63e7c1ca6edc79ffb40dcbc"

    /**
     * Sha256 fingerprint of Intel's PCS Root CA.
     */
    const val INTEL_ROOT_CA_FINGERPRINT_PCS =
        "44a0196b2b99f889b8e149e95b807a350e7424964399e885a7cbb8ccfab674d3"

    // Expected profile of reports produced by Intel's TD Quoting Enclave.
    // MRSIGNER is Intel's QE signing identity; MISCSELECT must be all zero;
    // ATTRIBUTES must match 0x11 in its first 8 bytes with bit 0x04 of byte 0 ignored,
    // and XFRM (bytes 8..15) is masked out entirely.
    internal val TD_QE_MRSIGNER =
        "dc9e2a7c6f948f17474e34a7fc43ed030f7c1563f1babddf6340c82e0e54a8c5".hexToBytes()
    internal val TD_QE_MISCSELECT = ByteArray(4)
    internal val TD_QE_MISCSELECT_MASK = ByteArray(4) { 0xFF.toByte() }
    internal val TD_QE_ATTRIBUTES = ByteArray(16).also { it[0] = 0x11 }
    internal val TD_QE_ATTRIBUTES_MASK = ByteArray(16).also {
        it[0] = 0xFB.toByte()             // every bit of byte 0 except 0x04 is checked
        for (i in 1 until 8) it[i] = 0xFF.toByte()
    }
    const val TD_QE_PRODID = 2

    // run the v4 verification steps
    fun verify(quoteData: ByteArray): TdxVerificationResult {
        // 1. Parse.
        val quote = try {
            // Parse failures are rethrown as ParseError, so this is the only failure that escapes
            // verify; signature and chain failures come back as false flags in the result.
            QuoteParser.parse(quoteData)
        } catch (e: QuoteParseException) {
            throw TdxVerificationException.ParseError(e)
        }

        // 2. the signed message is Header || TD quote body
        //    (632 bytes on TDX)
        val quoteHeaderAndBody = quoteData.copyOfRange(0, 632)
        // The && short-circuits, so the binding check runs only after the quote signature
        // verifies, and signatureValid is true only when both pass.
        val signatureValid =
            verifyEcdsa(
                quote.signature.ecdsaSignature,
                quote.signature.attestationPublicKey,
                quoteHeaderAndBody,
            ) && attestationKeyIsBoundToChain(quote.signature)

        // 3. Certificate chain (leaf -> Intel SGX Root CA).
        val (certChainValid, certChainError) =
            verifyCertificateChain(quote.signature.certificateChainPem)

        // The chain is checked even when the signature fails. Callers must read isVerified rather
        // than treat a returned result as success.
        return TdxVerificationResult(
            measurements = quote.body.measurements,
            signatureValid = signatureValid,
            certChainValid = certChainValid,
            certChainError = certChainError,
            quote = quote,
        )
    }

    // verify a hex string, optionally prefixed with "0x"
    fun verify(quoteHex: String): TdxVerificationResult {
        // Hex that does not decode is reported as a zero-length DataTooShort, the same exception
        // type verify(ByteArray) throws.
        val data = quoteHex.removePrefix("0x").hexToBytesOrNull()
            ?: throw TdxVerificationException.ParseError(QuoteParseException.DataTooShort(636, 0))
        return verify(data)
    }

    // proof that QE report binds our attestation key
    // the QE Report Certification Data must contain:
    //  - a QE report of genuine Intel TD-QE identity (MRSIGNER + layout)
    //  - an ECDSA signature over that report by the key of the leaf certificate of the cert chain
    //  - a `report_data` field, whose first 32 bytes must equal `SHA256(attestation_public_key || qe_auth_data)` and whose last 32 bytes must be zero
    internal fun attestationKeyIsBoundToChain(
        sig: TdxQuote.SignatureData,
        isTdQe: (ByteArray) -> Boolean = ::reportIsIntelsTdQuotingEnclave,
    ): Boolean {
        // Missing or wrongly sized parts return false rather than throw. The size check guarantees
        // the 320..384 read below is in bounds.
        val qeReport = sig.qeReport?.takeIf { it.size == 384 } ?: return false
        val qeReportSignature = sig.qeReportSignature ?: return false
        val qeAuthData = sig.qeAuthData ?: return false
        // Public key (x || y) of the leaf certificate of the chain.
        val chainPublicKeyXy = sig.certificateChainPem.firstOrNull()?.let(::publicKeyXy) ?: return false

        // 1. the leaf certificate's key must have signed this exact report.
        if (!verifyEcdsa(qeReportSignature, chainPublicKeyXy, qeReport)) return false
        // 2. report is a genuine Intel TD-QE
        if (!isTdQe(qeReport)) return false

        // 3. The anti-swap scheme: the QE bound this report to our attestation key + auth data.
        // The report_data (QE report bytes
        // 320..384).
        val reportData = qeReport.copyOfRange(320, 384)
        // The digest covers the raw attestation key (64 bytes) followed by all of qeAuthData,
        // which may be empty.
        val expected = java.security.MessageDigest.getInstance("SHA-256")
            .digest(sig.attestationPublicKey + qeAuthData)
        if (!reportData.copyOfRange(0, 32).contentEquals(expected)) return false
        // the remaining 32 bytes of report_data must be zero
        if (reportData.copyOfRange(32, 64).any { it != 0.toByte() }) return false
        return true
    }

    /**
     * Report offsets: MISCSELECT 16..20, ATTRIBUTES 48..64, MRSIGNER 128..160, product ID 256..258
     * (little-endian), report_data 320..384.
     */
    internal fun reportIsIntelsTdQuotingEnclave(
        report: ByteArray,
    ): Boolean {
        if (report.size != 384) return false

        if (!report.copyOfRange(128, 160).contentEquals(TD_QE_MRSIGNER)) return false
        // Little-endian 16-bit read, so bytes 02 00 give 2.
        val prodId = (report[256].toInt() and 0xFF) or ((report[257].toInt() and 0xFF) shl 8)
        if (prodId != TD_QE_PRODID) return false
        for (i in 0 until 4) {
            // Infix `and` binds tighter than `!=`, so each byte is masked before it is compared.
            if (report[16 + i] and TD_QE_MISCSELECT_MASK[i] != TD_QE_MISCSELECT[i]) return false
        }
        for (i in 0 until 16) {
            // Byte 0 of 0x15 passes (0x15 & 0xFB = 0x11) but 0x13 fails. Bytes 8..15 have a zero
            // mask, so any XFRM value passes.
            if (report[48 + i] and TD_QE_ATTRIBUTES_MASK[i] != TD_QE_ATTRIBUTES[i]) return false
        }
        return true
    }

    // NIST P-256 (secp256r1) curve parameters.
    private val p256: X9ECParameters = CustomNamedCurves.getByName("secp256r1")

    // Raw x || y of a certificate's EC public key, or null unless the key is on P-256
    private fun publicKeyXy(pem: String): ByteArray? {
        val pub = try {
            CertificateFactory.getInstance("X.509")
                .generateCertificate(ByteArrayInputStream(pemToDer(pem))).publicKey
        } catch (e: Exception) {
            return null
        }
        // Only the curve order is compared with P-256's n; a key whose order differs is rejected.
        if (pub !is ECPublicKey || pub.params.order != p256.n) return null
        val w = pub.w ?: return null
        return w.affineX.toFixed32() + w.affineY.toFixed32()
    }

    /**
     * toByteArray is two's complement, so it may carry a leading sign byte (33 bytes) or be
     * shorter than 32. Keeping the low 32 bytes and left-padding gives a fixed width: a 31-byte
     * value gets one leading zero.
     */
    private fun BigInteger.toFixed32(): ByteArray {
        val b = toByteArray()
        val out = ByteArray(32)
        val n = minOf(32, b.size)
        System.arraycopy(b, b.size - n, out, 32 - n, n)
        return out
    }

    // ECDSA P-256 over SHA-256 of the message; signature is raw big-endian r || s, key is raw x || y
    private fun verifyEcdsa(signature: ByteArray, publicKey: ByteArray, message: ByteArray): Boolean {
        if (signature.size != 64 || publicKey.size != 64) return false
        return try {
            // 0x04 marks an uncompressed point. An off-curve point makes decodePoint throw, which
            // yields false.
            val point = p256.curve.decodePoint(byteArrayOf(0x04) + publicKey)
            val signer = ECDSASigner()
            signer.init(
                false,
                ECPublicKeyParameters(point, ECDomainParameters(p256.curve, p256.g, p256.n, p256.h)),
            )
            // BigInteger(1, ...) reads r and s as unsigned, so a high top bit does not make them
            // negative.
            signer.verifySignature(
                java.security.MessageDigest.getInstance("SHA-256").digest(message),
                BigInteger(1, signature.copyOfRange(0, 32)),
                BigInteger(1, signature.copyOfRange(32, 64)),
            )
        } catch (e: Exception) {
            false
        }
    }

    // Certificate chain → Intel root
    private fun verifyCertificateChain(pemCerts: List<String>): Pair<Boolean, String?> {
        if (pemCerts.isEmpty()) return false to "No certificates found in quote"
        return try {
            val f = CertificateFactory.getInstance("X.509")
            val chain = pemCerts.map { f.generateCertificate(it.pemMatches()) as X509Certificate }
            val root = f.generateCertificate(INTEL_SGX_ROOT_CA_PEM.pemMatches()) as X509Certificate
            // The root is supplied as the trust anchor, so a copy of it (same subject and key) is
            // dropped from the path. Without this step, a chain that ends in the root would fail
            // PKIX validation.
            val path = f.generateCertPath(chain.filter {
                !(it.subjectX500Principal == root.subjectX500Principal &&
                    it.publicKey.encoded.contentEquals(root.publicKey.encoded))
            })
            // Revocation checking is off, so no CRL or OCSP lookup is made. Validity dates are
            // checked against the current time.
            CertPathValidator.getInstance("PKIX").validate(
                path,
                PKIXParameters(setOf(TrustAnchor(root, null))).apply { isRevocationEnabled = false },
            )
            true to null
        } catch (e: Exception) {
            // Some exceptions have no message, so the class name is used as the error text.
            false to (e.message ?: e.javaClass.simpleName)
        }
    }

    private fun String.pemMatches(): ByteArrayInputStream = ByteArrayInputStream(pemToDer(this))

    // DER bytes of a cert from a PEM cert,
    // Accepts both the full PEM form (starting with
    // "-----BEGIN CERTIFICATE-----") and the bare base64 body that is
    // stripped of the BEGIN/END markers
    fun pemToDer(pem: String): ByteArray =
        java.util.Base64.getMimeDecoder().decode(
            pem.replace("-----BEGIN CERTIFICATE-----", "")
                .replace("-----END CERTIFICATE-----", "")
                .trim(),
        )
}
