/*
 * Checks that a server's TLS endpoint is backed by an attestation quote. It requests a report
 * carrying a fresh random nonce, then compares the certificate the connection actually presented
 * with the fingerprint the report attests. verify moves the work onto VerifyWork.dispatcher, and
 * verifyHere fetches through the TlsProbe. verifyResponse pulls string fields from the JSON body,
 * verifyBindings checks the fingerprint, the report_data binding and the nonce, and withQuoteCheck
 * lets the injected quoteCheck downgrade a Verified result. Transport problems yield Inconclusive,
 * a completed but mismatching response yields Failed, and spkiSha256 walks the certificate's DER
 * with readTlv to hash its public key.
 */
package ai.galdator.confidential

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

/**
 * The default quoteCheck runs DCAP verification against the current Unix time in seconds; callers
 * can supply their own probe and quoteCheck instead.
 */
class TlsAttestationVerifier(
    private val probe: TlsProbe = OkHttpTlsProbe(),
    private val log: (String) -> Unit = {},
    private val quoteCheck: suspend (String) -> DcapVerification = { quoteHex ->
        DcapVerifier(IntelPcsCollateralProvider(), log = log).verify(quoteHex, System.currentTimeMillis() / 1000L)
    },
) {
    suspend fun verify(directBaseUrl: String): TlsAttestation {
        // Off the caller's thread, on the verification dispatcher.
        return withContext(VerifyWork.dispatcher) { verifyHere(directBaseUrl) }
    }

    private suspend fun verifyHere(directBaseUrl: String): TlsAttestation {
        // A new nonce is made for each call: 32 random bytes as hex, which verifyBindings later
        // compares against bytes 32 to 64 of report_data.
        val nonce = randomNonce()
        val urlStr = "${directBaseUrl.trimEnd('/')}/attestation/report" +
            "?include_tls_fingerprint=true&signing_algo=ecdsa&nonce=$nonce"
        // A base URL that cannot form a valid HTTP URL ends the check before any request is sent.
        if (urlStr.toHttpUrlOrNull() == null) {
            return TlsAttestation.Inconclusive("this check failed inside galdator, so it proves nothing.")
        }

        // TLS/transport failure is inconclusive (environmental); the completed
        // response is what the binding-integrity check actually proves.
        val result = try {
            probe.get(urlStr)
        } catch (e: CancellationException) {
            // Rethrowing lets coroutine cancellation propagate instead of being turned into an
            // Inconclusive result.
            throw e // don't swallow cancellation
        } catch (e: Exception) {
            return TlsAttestation.Inconclusive("TLS attestation request failed")
        }
        // Any status other than 200 is treated like a transport failure, not as evidence against
        // the server.
        if (result.status != 200) return TlsAttestation.Inconclusive("TLS attestation request failed")

        val (binding, quote) = verifyResponse(result.body, result.leafCertificateDer, nonce)
        // The quote is DCAP-checked only after the bindings pass; a Failed or Inconclusive binding
        // is returned as is, and quoteCheck is not called.
        val attestation = if (binding == TlsAttestation.Verified && quote != null) {
            withQuoteCheck(binding, quoteCheck(quote))
        } else {
            binding
        }
        // Only Failed results are logged; Inconclusive ones return without a log line.
        if (attestation is TlsAttestation.Failed) log("[tls] ${attestation.reason}")
        return attestation
    }

    companion object {
        /** GET only: no body, no caller headers. */
        fun makeProbeRequest(url: String): Request = Request.Builder().url(url).get().build()

        /** Binding hardening: Verified survives only a clean DCAP check. */
        fun withQuoteCheck(bindings: TlsAttestation, dcap: DcapVerification): TlsAttestation {
            // Non-Verified bindings pass straight through, so the DCAP result can only weaken a
            // result and never upgrade one.
            if (bindings !is TlsAttestation.Verified) return bindings
            // A DCAP Verified with a hard-failure TCB status still becomes Failed, while Unchecked
            // maps to Inconclusive rather than Failed.
            return when (dcap) {
                is DcapVerification.Verified ->
                    if (dcap.isHardFailure) TlsAttestation.Failed(
                        "TLS attestation quote TCB status ${dcap.tcbStatus.rawValue} is not accepted",
                    ) else TlsAttestation.Verified
                is DcapVerification.Failed -> TlsAttestation.Failed(
                    "TLS attestation quote failed DCAP verification (${dcap.reason})",
                )
                is DcapVerification.Unchecked -> TlsAttestation.Inconclusive(
                    "TLS attestation quote couldn't be checked (${dcap.reason})",
                )
            }
        }

        fun verifyResponse(body: ByteArray, liveCertDer: ByteArray?, nonceHex: String): Pair<TlsAttestation, String?> {
            // Without a captured leaf certificate there is nothing to compare, so the result is
            // Inconclusive and no quote is returned.
            if (liveCertDer == null) return TlsAttestation.Inconclusive("no server certificate captured") to null
            // Invalid or non-object JSON leaves obj null, so every field reads as null and the
            // response is reported as missing its TLS fields.
            val obj = runCatching { Json.parseToJsonElement(body.toString(Charsets.UTF_8)) as? JsonObject }.getOrNull()
            // Only JSON string primitives count; a number or a JSON null for a field is treated as
            // absent.
            fun field(name: String): String? =
                (obj?.get(name) as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
            val quote = field("intel_quote")
            val signingAddress = field("signing_address")
            val tlsFingerprint = field("tls_cert_fingerprint")
            return if (quote == null || signingAddress == null || tlsFingerprint == null) {
                TlsAttestation.Failed("attestation response missing TLS fields") to null
            } else {
                // A missing signing_algo defaults to ecdsa, which is the case that strips a 0x
                // prefix from the address.
                val algo = field("signing_algo") ?: "ecdsa"
                verifyBindings(quote, signingAddress, algo, tlsFingerprint, liveCertDer, nonceHex) to quote
            }
        }

        fun verifyBindings(
            quoteHex: String,
            signingAddress: String,
            signingAlgo: String,
            tlsCertFingerprintHex: String,
            liveCertDer: ByteArray,
            nonceHex: String,
        ): TlsAttestation {
            // 1. The cert we actually connected to must be the fingerprint attested.
            val spki = spkiSha256(liveCertDer)
                ?: return TlsAttestation.Failed("could not read the TLS certificate’s public key")
            if (!spki.equals(tlsCertFingerprintHex, ignoreCase = true)) {
                return TlsAttestation.Failed("live TLS certificate does not match the attested fingerprint")
            }
            // 2. The attestation binds { signing_address ‖ tls_cert_fingerprint,
            //    nonce }: report_data = sha256(addr ‖ fp) ‖ nonce (64 bytes).
            val reportData = runCatching { QuoteParser.parseHex(quoteHex).body.reportData }.getOrNull()
                ?: return TlsAttestation.Failed("could not parse the attestation quote")
            // At least 64 bytes are needed: the first 32 hold the binding hash and the next 32
            // hold the nonce.
            if (reportData.size < 64) return TlsAttestation.Failed("unexpected report_data length")
            val addrHex = signingAddress.let {
                // For example "0xAbC1" under ecdsa becomes "AbC1"; other algorithms use the
                // address unchanged.
                if (signingAlgo.lowercase() == "ecdsa" && it.startsWith("0x")) it.substring(2) else it
            }
            val addr = hexToBytesOrNull(addrHex)
            val fp = hexToBytesOrNull(tlsCertFingerprintHex)
                ?: return TlsAttestation.Failed("bad signing address or fingerprint encoding")
            if (addr == null) return TlsAttestation.Failed("bad signing address or fingerprint encoding")
            // The hash covers the raw address bytes followed by the raw fingerprint bytes, not
            // their hex strings.
            val binding = MessageDigest.getInstance("SHA-256").digest(addr + fp)
            if (!reportData.copyOfRange(0, 32).contentEquals(binding)) {
                return TlsAttestation.Failed("report_data does not bind the signing key + TLS certificate")
            }
            // 3. Nonce replay.
            val nonce = hexToBytesOrNull(nonceHex)
            // A replayed report carrying an older nonce fails here even when the fingerprint and
            // binding match.
            if (nonce == null || !reportData.copyOfRange(32, 64).contentEquals(nonce)) {
                return TlsAttestation.Failed("report_data nonce mismatch (possible replay)")
            }
            return TlsAttestation.Verified
        }

        /** SHA-256 over the leaf's SubjectPublicKeyInfo (the `openssl x509 →
         *  pkey → der → sha256` equivalent). */
        fun spkiSha256(certDer: ByteArray): String? {
            // Certificate and TBSCertificate are nested SEQUENCEs, so reading at contentStart
            // steps inside them rather than over them.
            val cert = readTlv(certDer, 0) ?: return null          // Certificate
            val tbs = readTlv(certDer, cert.contentStart) ?: return null
            var off = tbs.contentStart
            val first = readTlv(certDer, off) ?: return null
            // Tag 0xA0 is the context-specific [0] version field; when it is absent, the first
            // element is already the serial number.
            if (first.tag == 0xA0) off = first.next // [0] version present
            // serial, signature, issuer, validity, subject, then SPKI
            repeat(5) {
                val f = readTlv(certDer, off) ?: return null
                off = f.next
            }
            val spki = readTlv(certDer, off) ?: return null
            if (spki.next > certDer.size) return null
            // The hash covers the whole SPKI element, tag and length header included, from off up
            // to spki.next.
            return MessageDigest.getInstance("SHA-256")
                .digest(certDer.copyOfRange(off, spki.next)).toHex()
        }

        /**
         * next is the index just past the content, where the following sibling element starts.
         */
        private class Tlv(val tag: Int, val contentStart: Int, val contentLen: Int, val next: Int)

        private fun readTlv(b: ByteArray, i: Int): Tlv? {
            /**
             * A tag byte and at least one length byte must fit.
             */
            if (i + 1 >= b.size) return null
            val tag = b[i].toInt() and 0xFF
            val first = b[i + 1].toInt() and 0xFF
            var len: Int
            var contentStart: Int
            /**
             * Short form: one byte gives the length, so 0x30 0x0D means 13 content bytes starting
             * at i + 2.
             */
            if (first and 0x80 == 0) {
                len = first
                contentStart = i + 2
            } else {
                val n = first and 0x7F
                // Long form: the low 7 bits count the length bytes, and 0 or more than 4 is
                // rejected; for example 0x82 0x01 0x0A gives n = 2, len = 266, contentStart = i +
                // 4.
                if (n == 0 || n > 4 || i + 2 + n > b.size) return null
                len = 0
                for (k in 0 until n) len = (len shl 8) or (b[i + 2 + k].toInt() and 0xFF)
                contentStart = i + 2 + n
            }
            if (contentStart + len > b.size) return null
            return Tlv(tag, contentStart, len, contentStart + len)
        }

        private fun randomNonce(): String = ByteArray(32).also { SecureRandom().nextBytes(it) }.toHex()
    }
}
