package ai.galdator.confidential

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.cert.CertPathValidator
import java.security.cert.CertificateFactory
import java.security.cert.PKIXParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Date
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Verifies an image's Sigstore build attestation. Each check that fails resolves to
 * [ImageProvenance.Unverified] with a reason; only a bundle that passes every check yields
 * [ImageProvenance.Verified].
 *
 * The Rekor entry is checked through the log's Signed Entry Timestamp over the canonicalized
 * entry, against the pinned log public key; the entry is not re-fetched from the log.
 */
class ProvenanceVerifier(
    val policies: List<BuildIdentityPolicy> = BuildIdentityPolicy.nearAI,
) {
    /**
     * Checks run in a fixed order and the first failing one decides the reason returned; a passing
     * bundle must clear all of them except the log check, which only sets a flag.
     */
    fun verify(attestationJson: ByteArray, expectedDigest: String): ImageProvenance {
        val bundle = try {
            parseBundle(attestationJson)
        } catch (e: Throwable) {
            // Any parse failure lands here, including an empty attestations array and a missing
            // required field.
            return ImageProvenance.Unverified(ImageProvenance.Reason.MalformedBundle("no attestation bundle"))
        }
        // Invalid base-64 yields null rather than throwing, so all three are checked together
        // below.
        val payload = b64(bundle.payload)
        val sig = b64(bundle.signature)
        val certDer = b64(bundle.certificateRawBytes)
        if (payload == null || sig == null || certDer == null) {
            return ImageProvenance.Unverified(ImageProvenance.Reason.MalformedBundle("payload/signature/certificate not decodable"))
        }
        val cert = try {
            certificate(certDer)
        } catch (e: Throwable) {
            return ImageProvenance.Unverified(ImageProvenance.Reason.MalformedBundle("leaf certificate public key unreadable"))
        }

        // Signature over the DSSE pre-auth-encoding, by the cert's ECDSA P-256 key.
        if (!ecdsaP256Valid(cert.publicKey, preAuthEncoding(bundle.payloadType, payload), sig)) {
            return ImageProvenance.Unverified(ImageProvenance.Reason.SignatureInvalid)
        }
        // The leaf must chain to the pinned Sigstore root, validated at the log's integrated time
        // when the bundle carries one.
        chainError(cert, bundle.tlog?.integratedTime?.toLongOrNull()?.let { Date(it * 1000) })?.let {
            return ImageProvenance.Unverified(ImageProvenance.Reason.CertificateChainInvalid(it))
        }

        // The SAN URI in the signed leaf is the build identity; a trusted policy must map it to a
        // repository.
        val identity = subjectAltNameURI(certDer)
            ?: return ImageProvenance.Unverified(ImageProvenance.Reason.MalformedBundle("no SAN URI in leaf certificate"))
        // The first policy that maps the identity wins, so list order matters; an empty list
        // trusts no identity.
        val repository = policies.firstNotNullOfOrNull { it.repository(identity) }
            ?: return ImageProvenance.Unverified(ImageProvenance.Reason.IdentityNotTrusted(identity))

        // The attested subject digest must equal the expected image digest.
        val statement = try {
            // A payload that is not a JSON object is reported the same way as one with no subject
            // digest.
            InTotoStatement.parse(payload)
        } catch (e: Throwable) {
            null
        }
        val subjectDigest = statement?.subjectSha256
            ?: return ImageProvenance.Unverified(ImageProvenance.Reason.MalformedBundle("no subject digest in statement"))
        // The attested value is bare hex, so expectedDigest must be bare hex too; a prefixed form
        // never matches. Only the first subject is compared.
        if (!subjectDigest.equals(expectedDigest, ignoreCase = true)) {
            return ImageProvenance.Unverified(ImageProvenance.Reason.DigestMismatch(expected = expectedDigest, got = subjectDigest))
        }

        // Rekor Signed Entry Timestamp, checked against the pinned log key.
        val included = transparencyLogVerified(bundle.tlog, payload)
        return ImageProvenance.Verified(
            repositoryURL = repository,
            workflowIdentity = identity,
            sourceRef = statement.workflowRef,
            sourceCommit = statement.sourceCommit,
            transparencyLogChecked = included,
        )
    }

    // -- Rekor transparency log ---------------------------------------------------------------

    /**
     * Checks the Rekor entry's Signed Entry Timestamp against the pinned log public key, and that
     * the entry's payload hash matches [dssePayload]. Returns false if any part is missing or does
     * not match. The Merkle inclusion proof is not checked.
     */
    private fun transparencyLogVerified(tlog: TlogEntry?, dssePayload: ByteArray): Boolean {
        val ip = tlog ?: return false
        val set = b64(ip.signedEntryTimestamp) ?: return false
        // The SET covers the body in its base-64 form, so the string is reused for the signature;
        // the decoded bytes are read only for the payload hash.
        val canonicalizedBody = b64(ip.canonicalizedBody) ?: return false
        // Both integers must parse, since they are written into the signed object unquoted.
        val integratedTime = ip.integratedTime.toLongOrNull() ?: return false
        val logIndex = ip.logIndex.toLongOrNull() ?: return false
        val logKeyId = b64(ip.logIdKeyId) ?: return false

        // The log's SET signs the canonical JSON of {body, integratedTime, logID, logIndex}. The
        // log id is the SHA-256 of the log's public key.
        val logPublicKey = pemBody(REKOR_PUBLIC_KEY_PEM, "PUBLIC KEY") ?: return false
        // An entry whose log id is not the hash of the pinned key's DER bytes fails here before
        // any signature work.
        if (!sha256(logPublicKey).contentEquals(logKeyId)) return false
        val logKey = try {
            KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(logPublicKey))
        } catch (e: Throwable) {
            return false
        }

        // The canonicalized entry's payload hash must match this DSSE payload.
        val body = try {
            Json.parseToJsonElement(canonicalizedBody.toString(Charsets.UTF_8)) as JsonObject
        } catch (e: Throwable) {
            return false
        }
        val spec = body["spec"] as? JsonObject
        val payloadHash = (spec?.get("payloadHash") as? JsonObject)?.get("value") ?: return false
        val payloadSha256 = payloadHash.str ?: return false
        val digest = sha256(dssePayload).toHex()
        // The log's hex is lowercased before being compared with the computed digest.
        if (digest != payloadSha256.lowercase()) return false

        // The SET signature must verify over exactly the reconstructed canonical object.
        return ecdsaP256Valid(logKey, rekorSETCanonicalJSON(ip.canonicalizedBody, integratedTime, logIndex, logKeyId.toHex()), set)
    }

    // -- Sigstore bundle parsing -------------------------------------------------------------

    private class Bundle(
        val payload: String,
        val payloadType: String,
        val signature: String,
        val certificateRawBytes: String,
        val tlog: TlogEntry?,
    )

    /**
     * Integers are kept as strings because the bundle encodes them as JSON strings.
     */
    private class TlogEntry(
        val integratedTime: String,
        val logIndex: String,
        val logIdKeyId: String,
        val signedEntryTimestamp: String,
        val canonicalizedBody: String,
    )

    private fun parseBundle(data: ByteArray): Bundle {
        val root = Json.parseToJsonElement(data.toString(Charsets.UTF_8)) as JsonObject
        /**
         * Only the first attestation is read; first() throws on an empty array.
         */
        val attestation = (root["attestations"] as JsonArray).first() as JsonObject
        val bundle = attestation["bundle"] as JsonObject
        val dsse = bundle["dsseEnvelope"] as JsonObject
        val material = bundle["verificationMaterial"] as JsonObject

        /**
         * Only the first signature is used, and a missing one does not throw here.
         */
        val signature = ((dsse["signatures"] as JsonArray).firstOrNull() as? JsonObject)
            ?.get("sig")?.str ?: ""

        /**
         * Absent or empty tlogEntries gives a null entry. A present entry that lacks any field
         * throws, which makes the whole bundle malformed.
         */
        val tlog = ((material["tlogEntries"] as? JsonArray)?.firstOrNull() as JsonObject?)?.let { inclusionProof ->
            TlogEntry(
                integratedTime = inclusionProof["integratedTime"]!!.str!!,
                logIndex = inclusionProof["logIndex"]!!.str!!,
                logIdKeyId = (inclusionProof["logId"] as JsonObject)["keyId"]!!.str!!,
                signedEntryTimestamp = (inclusionProof["inclusionPromise"] as JsonObject)["signedEntryTimestamp"]!!.str!!,
                canonicalizedBody = inclusionProof["canonicalizedBody"]!!.str!!,
            )
        }

        return Bundle(
            payload = dsse["payload"]!!.str!!,
            payloadType = dsse["payloadType"]!!.str!!,
            signature = signature,
            certificateRawBytes = (material["certificate"] as JsonObject)["rawBytes"]!!.str!!,
            tlog = tlog,
        )
    }

    private class InTotoStatement(
        val subjectSha256: String?,
        val workflowRef: String?,
        val sourceCommit: String?,
    ) {
        companion object {
            /**
             * Missing fields become null; only a payload that is not a JSON object throws.
             */
            fun parse(payload: ByteArray): InTotoStatement {
                val root = Json.parseToJsonElement(payload.toString(Charsets.UTF_8)) as JsonObject
                val subjectSha = (((root["subject"] as? JsonArray)?.firstOrNull() as? JsonObject)
                    ?.get("digest") as? JsonObject)?.get("sha256")?.str
                val predicate = root["predicate"] as? JsonObject
                val buildDef = predicate?.get("buildDefinition") as? JsonObject
                val workflowRef = (((buildDef?.get("externalParameters") as? JsonObject)
                    ?.get("workflow")) as? JsonObject)?.get("ref")?.str
                // Takes the first dependency that carries a gitCommit digest.
                val sourceCommit = (buildDef?.get("resolvedDependencies") as? JsonArray)
                    ?.firstNotNullOfOrNull { dep ->
                        ((dep as? JsonObject)?.get("digest") as? JsonObject)?.get("gitCommit")?.str
                    }
                return InTotoStatement(subjectSha, workflowRef, sourceCommit)
            }
        }
    }

    // -- Crypto / X.509 helpers ---------------------------------------------------------------

    companion object {
        /**
         * Its SHA-256 is the log id every entry must carry, so replacing this key rejects entries
         * from any other log.
         */
        private const val REKOR_PUBLIC_KEY_PEM =
            "-----BEGIN PUBLIC KEY-----\nMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE2G2Y+2tabdTV5BcGiBIx0a9fAFwr\nkBbmLSGtks4L3qX6yYY0zufBnhC8Ur/iy55GhWP/9A/bY2LhC30M9+RYtw==\n-----END PUBLIC KEY-----\n"

        private const val SIGSTORE_INTERMEDIATE_PEM =
            "-----BEGIN CERTIFICATE-----\nMIICGjCCAaGgAwIBAgIUALnViVfnU0brJasmRkHrn/UnfaQwCgYIKoZIzj0EAwMw\nKjEVMBMGA1UEChMMc2lnc3RvcmUuZGV2MREwDwYDVQQDEwhzaWdzdG9yZTAeFw0y\nMjA0MTMyMDA2MTVaFw0zMTEwMDUxMzU2NThaMDcxFTATBgNVBAoTDHNpZ3N0b3Jl\nLmRldjEeMBwGA1UEAxMVc2lnc3RvcmUtaW50ZXJtZWRpYXRlMHYwEAYHKoZIzj0C\nAQYFK4EEACIDYgAE8RVS/ysH+NOvuDZyPIZtilgUF9NlarYpAd9HP1vBBH1U5CV7\n7LSS7s0ZiH4nE7Hv7ptS6LvvR/STk798LVgMzLlJ4HeIfF3tHSaexLcYpSASr1kS\n0N/RgBJz/9jWCiXno3sweTAOBgNVHQ8BAf8EBAMCAQYwEwYDVR0lBAwwCgYIKwYB\nBQUHAwMwEgYDVR0TAQH/BAgwBgEB/wIBADAdBgNVHQ4EFgQU39Ppz1YkEZb5qNjp\nKFWixi4YZD8wHwYDVR0jBBgwFoAUWMAeX5FFpWapesyQoZMi0CrFxfowCgYIKoZI\nzj0EAwMDZwAwZAIwPCsQK4DYiZYDPIaDi5HFKnfxXx6ASSVmERfsynYBiX2X6SJR\nnZU84/9DZdnFvvxmAjBOt6QpBlc4J/0DxvkTCqpclvziL6BCCPnjdlIB3Pu3BxsP\nmygUY7Ii2zbdCdliiow=\n-----END CERTIFICATE-----\n"

        /**
         * Used only as the trust anchor, never placed in the path.
         */
        private const val SIGSTORE_ROOT_PEM =
            "-----BEGIN CERTIFICATE-----\nMIIB9zCCAXygAwIBAgIUALZNAPFdxHPwjeDloDwyYChAO/4wCgYIKoZIzj0EAwMw\nKjEVMBMGA1UEChMMc2lnc3RvcmUuZGV2MREwDwYDVQQDEwhzaWdzdG9yZTAeFw0y\nMTEwMDcxMzU2NTlaFw0zMTEwMDUxMzU2NThaMCoxFTATBgNVBAoTDHNpZ3N0b3Jl\nLmRldjERMA8GA1UEAxMIc2lnc3RvcmUwdjAQBgcqhkjOPQIBBgUrgQQAIgNiAAT7\nXeFT4rb3PQGwS4IajtLk3/OlnpgangaBclYpsYBr5i+4ynB07ceb3LP0OIOZdxex\nX69c5iVuyJRQ+Hz05yi+UF3uBWAlHpiS5sh0+H2GHE7SXrk1EC5m1Tr19L9gg92j\nYzBhMA4GA1UdDwEB/wQEAwIBBjAPBgNVHRMBAf8EBTADAQH/MB0GA1UdDgQWBBRY\nwB5fkUWlZql6zJChkyLQKsXF+jAfBgNVHSMEGDAWgBRYwB5fkUWlZql6zJChkyLQ\nKsXF+jAKBggqhkjOPQQDAwNpADBmAjEAj1nHeXZp+13NWBNa+EDsDP8G1WWg1tCM\nWP/WHPqpaVo0jhsweNFZgSs0eE7wYI4qAjEA2WB9ot98sIkoF3vZYdd3/VtWB5b9\nTNMea7Ix/stJ5TfcLLeABLE4BNJOsQ4vnBHJ\n-----END CERTIFICATE-----\n"

        /** Canonical JSON of Rekor's SET-signed object. Keys are emitted in lexicographic order
         *  (body < integratedTime < logID < logIndex), integers are unquoted, and the string values —
         *  base-64 or hex — are written without escaping. */
        fun rekorSETCanonicalJSON(
            body: String,
            integratedTime: Long,
            logIndex: Long,
            logID: String,
        ): ByteArray = ("{" +
            "\"body\":\"$body\"," +
            "\"integratedTime\":$integratedTime," +
            "\"logID\":\"$logID\"," +
            "\"logIndex\":$logIndex" +
            "}")
            .toByteArray(Charsets.UTF_8)

        /** DSSE v1 pre-authentication encoding: "DSSEv1 <len(type)> <type> <len(payload)> <payload>". */
        fun preAuthEncoding(payloadType: String, payload: ByteArray): ByteArray {
            val type = payloadType.toByteArray(Charsets.UTF_8)
            // Lengths are UTF-8 byte counts. A type of "application/vnd.in-toto+json" (28 bytes)
            // with the payload "abc" gives "DSSEv1 28 application/vnd.in-toto+json 3 abc".
            val header = "DSSEv1 ${type.size} $payloadType ${payload.size} ".toByteArray(Charsets.UTF_8)
            // The payload is appended as raw bytes, not re-encoded.
            return header + payload
        }

        /** Validates the leaf through the pinned Sigstore intermediate up to the pinned root with
         *  PKIX path validation at [verifyDate] (the current time if null). Returns null on success,
         *  or the failure reason. */
        fun chainError(leaf: X509Certificate, verifyDate: Date?): String? {
            // Both pinned certificates are parsed again on every call.
            val root = pinnedCertificate(SIGSTORE_ROOT_PEM)
                ?: return "pinned Sigstore roots not loadable"
            val intermediate = pinnedCertificate(SIGSTORE_INTERMEDIATE_PEM)
                ?: return "pinned Sigstore roots not loadable"
            return try {
                // The leaf, then the intermediate that issued it, validated up to the root anchor.
                val path = CertificateFactory.getInstance("X.509").generateCertPath(listOf(leaf, intermediate))
                val params = PKIXParameters(setOf(TrustAnchor(root, null)))
                // No CRL or OCSP lookup is made, so validation needs no network.
                params.isRevocationEnabled = false
                // A null date makes PKIX validate at the current time.
                params.date = verifyDate
                CertPathValidator.getInstance("PKIX").validate(path, params)
                null
            } catch (e: Exception) {
                e.message ?: "chain evaluation failed"
            }
        }

        private fun pinnedCertificate(pem: String): X509Certificate? =
            pemBody(pem, "CERTIFICATE")?.let { runCatching { certificate(it) }.getOrNull() }

        /**
         * Throws on bad DER; callers turn that into null or a malformed-bundle reason.
         */
        private fun certificate(der: ByteArray): X509Certificate =
            CertificateFactory.getInstance("X.509")
                .generateCertificate(der.inputStream()) as X509Certificate

        /** The certificate's first Subject Alternative Name URI: GeneralName
         *  `uniformResourceIdentifier`, tag 6. */
        fun subjectAltNameURI(certDer: ByteArray): String? {
            val cert = runCatching { certificate(certDer) }.getOrNull() ?: return null
            // subjectAlternativeNames is null when the extension is absent. Non-URI names such as
            // email are skipped, and only the first URI is returned.
            return runCatching { cert.subjectAlternativeNames }.getOrNull()
                ?.firstOrNull { (it as List<*>)[0] as? Int == 6 }
                ?.let { (it as List<*>)[1] as? String }
        }

        /** Verifies a DER-encoded ECDSA signature (an ASN.1 `(r, s)` sequence) over `message`,
         *  hashing it with SHA-256 first — Java's SHA256withECDSA does this. */
        private fun ecdsaP256Valid(key: PublicKey, message: ByteArray, derSignature: ByteArray): Boolean =
            runCatching {
                // A malformed DER signature or an unsuitable key throws, and runCatching turns
                // that into false.
                val verifier = Signature.getInstance("SHA256withECDSA")
                verifier.initVerify(key)
                verifier.update(message)
                verifier.verify(derSignature)
            }.getOrDefault(false)

        /** Strips the `-----BEGIN/END <label>-----` armor and line breaks, returning the raw
         *  (base-64-decoded) DER bytes of a PEM block. */
        private fun pemBody(pem: String, label: String): ByteArray? {
            // Only "\n" is stripped, so a PEM with "\r\n" breaks keeps "\r" and fails to decode.
            val body = pem.replace("-----BEGIN $label-----", "")
                .replace("-----END $label-----", "")
                .replace("\n", "")
                .trim()
            return b64(body)
        }

        /**
         * The basic decoder rejects embedded whitespace and line breaks, returning null.
         */
        private fun b64(text: String): ByteArray? =
            runCatching { Base64.getDecoder().decode(text) }.getOrNull()

        private fun sha256(data: ByteArray): ByteArray =
            MessageDigest.getInstance("SHA-256").digest(data)

        /**
         * Only JSON string primitives pass; a number, boolean or null yields null, so a numeric
         * integratedTime makes parsing throw.
         */
        private val JsonElement.str: String?
            get() = (this as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
    }
}
