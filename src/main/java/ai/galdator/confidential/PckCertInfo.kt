package ai.galdator.confidential

import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.ASN1Sequence
import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.cert.CertificateException

/**
 * PCK certificate info extracted from a TDX quote's signature section (Intel DCAP). Two
 * things come out of it:
 *  - the **FMSPC**, read from the PCK leaf's SGX extension;
 *  - the **PCK cert chain**, re-emitted as one PEM blob.
 */
data class PckCertInfo(
    /** FMSPC as hex, as extracted from the PCK cert ext. */
    val fmspc: String,
    /** `platform` or `processor`, read from the PCK leaf's issuer name. */
    val ca: String,
    /** PEM cert chain: the quote's PEM certs joined by newlines. */
    val certChainPem: String,
) {
    companion object {
        // Intel SGX Extensions OIDs.
        private const val SGX_EXTENSION_OID = "1.2.840.113741.1.13.1"
        private const val FMSPC_OID = "1.2.840.113741.1.13.1.4"

        /**
         * Validates the fields used for the Intel-collateral fetch: FMSPC must be 12 hex
         * characters and CA must be `platform` or `processor`.
         */
        fun requireCollateralFields(fmspc: String, ca: String) {
            // matches() needs the whole string to match, so "0123456789ab" passes but 11 or 13
            // characters fail.
            if (!Regex("[0-9a-fA-F]{12}").matches(fmspc)) {
                throw CollateralException.QuoteFieldsInvalid("fmspc $fmspc")
            }
            if (ca != "platform" && ca != "processor") {
                throw CollateralException.QuoteFieldsInvalid("ca $ca")
            }
        }

        /**
         * Extract FMSPC + CA + cert chain from the quote, or null if it's missing/malformed.
         * @throws CertificateException on a malformed cert.
         */
        @Throws(CertificateException::class)
        fun from(quote: TdxQuote): PckCertInfo? {
            val chainPem = quote.signature.certificateChainPem
            // With no certs there is no leaf to read the FMSPC from, so the result is null rather
            // than an exception.
            if (chainPem.isEmpty()) return null

            val cf = CertificateFactory.getInstance("X.509")
            // The first PEM is taken as the PCK leaf. Bad DER throws CertificateException.
            val leaf = cf.generateCertificate(
                ByteArrayInputStream(TdxQuoteVerifier.pemToDer(chainPem[0]))
            ) as X509Certificate

            val extValue = leaf.getExtensionValue(SGX_EXTENSION_OID) ?: return null
            // getExtensionValue returns the extension still wrapped in a DER OCTET STRING, so it
            // is unwrapped once before the sequence is parsed.
            val sgxExt = ASN1OctetString.getInstance(extValue).octets
            var fmspc: String? = null
            // SGX Extensions = SEQUENCE OF SEQUENCE { OID, value }
            val outer = ASN1Sequence.getInstance(sgxExt)
            for (entry in outer) {
                // Entries not shaped as SEQUENCE { OID, ... } are skipped. If the FMSPC OID
                // repeats, the last entry wins.
                val pair = entry as? ASN1Sequence ?: continue
                val oid = pair.getObjectAt(0) as? ASN1ObjectIdentifier ?: continue
                if (oid.id == FMSPC_OID) {
                    fmspc = pair.getObjectAt(1).let { ASN1OctetString.getInstance(it).octets }
                        .toHex()
                }
            }

            // The CA kind is read off the leaf's issuer.
            val issuer = leaf.issuerX500Principal.name
            // Platform is checked first, so an issuer naming both counts as platform. An issuer
            // naming neither gives null.
            val processor = when {
                issuer.contains("Platform CA", ignoreCase = true) -> false
                issuer.contains("Processor CA", ignoreCase = true) -> true
                else -> return null
            }

            if (fmspc == null) return null
            // A chain that is present but has no FMSPC entry still yields null.
            return PckCertInfo(
                fmspc = fmspc,
                ca = if (processor) "processor" else "platform",
                certChainPem = chainPem.joinToString("\n") + "\n",
            )
        }
    }
}
