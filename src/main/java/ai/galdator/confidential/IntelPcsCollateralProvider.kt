package ai.galdator.confidential

import java.net.URLDecoder
import java.util.Base64
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Live TDX collateral from Intel's Provisioning Certification Service (PCS).
 *
 * Assembles the snake_case collateral fields as a flat JSON object. PCK certs are parsed in-process
 * ([PckCertInfo]); TCB info, QE identity, the PCK CRL and the root CA CRL are fetched from PCS.
 * The TCB-info / QE-identity bodies are kept byte-exact so their signatures still verify. The
 * assembled field set is cached per TEE type, FMSPC and CA.
 */
class IntelPcsCollateralProvider(
    private val http: CollateralHttpClient = OkHttpCollateralHttp(),
    private val baseUrl: String = INTEL_PCS,
    private val warn: (String) -> Unit = {},
) : CollateralProvider {

    private val lock = Mutex()
    private val fmspcCache = HashMap<String, Map<String, String>>()

    override suspend fun collateralJson(rawQuote: ByteArray): ByteArray {
        try {
            return assemble(rawQuote)
        } catch (e: Exception) {
            warn("[collateral] fetch/assembly failed: $e")
            throw e
        }
    }

    /**
     * Raw Intel-PCS collateral as a field map (snake_case keys; binary fields as hex), plus the
     * quote's PCK certificate chain.
     */
    suspend fun collateralFields(rawQuote: ByteArray): Map<String, String> {
        val quote = try {
            QuoteParser.parse(rawQuote)
        } catch (e: QuoteParseException) {
            // With no exception message this passes the string "null".
            throw CollateralException.QuoteUnreadable(e.message.toString())
        }
        val leaf = PckCertInfo.from(quote) ?: throw CollateralException.QuoteMissingPckChain
        PckCertInfo.requireCollateralFields(leaf.fmspc, leaf.ca)
        val fields = fmspcFields(leaf.fmspc, leaf.ca, tee = "tdx")
        // The PCK chain belongs to the quote, so it is added after the cached per-FMSPC set and is
        // never cached.
        return fields + ("pck_certificate_chain" to leaf.certChainPem)
    }

    /** The collateral fields encoded as a JSON object of string values, UTF-8 bytes. */
    private suspend fun assemble(rawQuote: ByteArray): ByteArray {
        val fields = collateralFields(rawQuote)
        return Json.encodeToString(JsonObject.serializer(), JsonObject(fields.mapValues { JsonPrimitive(it.value) }))
            .toByteArray(Charsets.UTF_8)
    }

    /** The per-FMSPC field set (TCB info, QE identity, PCK CRL, root CA CRL) — fetched once, cached. */
    private suspend fun fmspcFields(fmspc: String, ca: String, tee: String): Map<String, String> {
        // Lower-cased so the cache key and the query match whatever case the FMSPC arrives in; ca
        // is used as given.
        val fmspcKey = fmspc.lowercase()
        val cacheKey = "$tee|$fmspcKey|$ca"
        // The lock is held only for the map lookup and store, not across fetches, so concurrent
        // misses on one key each fetch and the later store wins.
        lock.withLock { fmspcCache[cacheKey] }?.let { return it }

        val (tcbBody, tcbHeaders) = get("$baseUrl/$tee/certification/v4/tcb?fmspc=$fmspcKey")
        val tcbIssuerChain = issuerChain(tcbHeaders, "TCB-Info-Issuer-Chain", "SGX-TCB-Info-Issuer-Chain")
        val (tcbInfo, tcbSignature) = signedBody(tcbBody, key = "tcbInfo", what = "TCB info")

        val (qeidBody, qeidHeaders) = get("$baseUrl/$tee/certification/v4/qe/identity?update=standard")
        val qeIssuerChain = issuerChain(qeidHeaders, "SGX-Enclave-Identity-Issuer-Chain")
        val (qeIdentity, qeIdSignature) = signedBody(qeidBody, key = "enclaveIdentity", what = "QE identity")

        // The PCK CRL always comes from the sgx path, whatever the TEE type.
        val (pckCrlDer, pckCrlHeaders) = get("$baseUrl/sgx/certification/v4/pckcrl?ca=$ca&encoding=der")
        val pckCrlIssuerChain = issuerChain(pckCrlHeaders, "SGX-PCK-CRL-Issuer-Chain")

        val rootCaCrlDer = fetchRootCaCrl(qeIssuerChain)

        val fields = mapOf(
            "pck_crl_issuer_chain" to pckCrlIssuerChain,
            "root_ca_crl" to rootCaCrlDer.toHex(),
            "pck_crl" to pckCrlDer.toHex(),
            "tcb_info_issuer_chain" to tcbIssuerChain,
            "tcb_info" to tcbInfo,
            "tcb_info_signature" to tcbSignature.toHex(),
            "qe_identity_issuer_chain" to qeIssuerChain,
            "qe_identity" to qeIdentity,
            "qe_identity_signature" to qeIdSignature.toHex(),
        )
        lock.withLock { fmspcCache[cacheKey] = fields }
        return fields
    }

    /** GET [url]; returns the response body and headers. */
    private suspend fun get(url: String): Pair<ByteArray, Map<String, String>> = http.get(url)

    /** The URL-decoded issuer chain from the first of [names] present (case-insensitively) among the
     * response [headers]. */
    private fun issuerChain(headers: Map<String, String>, vararg names: String): String {
        for (name in names) {
            val raw = headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value ?: continue
            return try {
                // Base64 in PEM uses '+', which URLDecoder would turn into a space, so each
                // literal '+' is escaped before decoding to keep it.
                URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8")
            } catch (e: Exception) {
                throw CollateralException.MalformedResponse("undecodable header $name")
            }
        }
        // Only the first header name is reported, even when fallbacks were tried.
        throw CollateralException.MissingHeader(names[0])
    }

    /** Extract the exact raw top-level JSON object for [key] plus its hex `signature`, exactly as returned. */
    private fun signedBody(body: ByteArray, key: String, what: String): Pair<String, ByteArray> {
        // The signature covers the exact bytes Intel returned, so the object is cut from the body
        // rather than parsed and re-serialized.
        val rawObject = rawJsonObject(key, body)
            ?: throw CollateralException.MalformedResponse("$what missing \"$key\" object")
        // Any parse failure, absent or non-string signature, or bad hex ends as the same "missing
        // signature" error.
        val sig = try {
            (Json.parseToJsonElement(String(body, Charsets.UTF_8)).jsonObject["signature"] as? JsonPrimitive)
                ?.contentOrNull
        } catch (_: Throwable) {
            null
        }?.hexToBytesOrNull() ?: throw CollateralException.MalformedResponse("$what missing signature")
        return rawObject to sig
    }

    /**
     * The Root CA CRL DER: for a non-default [baseUrl], its hex-encoded `rootcacrl` endpoint first; otherwise
     * (or if that fails) the URI from the CRL Distribution Points of the root cert in the QE issuer chain.
     */
    private suspend fun fetchRootCaCrl(qeIssuerChain: String): ByteArray {
        // A failed request or a body that is not hex falls through to the distribution-point
        // lookup below.
        if (baseUrl != INTEL_PCS) {
            runCatching { get("$baseUrl/sgx/certification/v4/rootcacrl").first }
                .getOrNull()
                ?.let { String(it, Charsets.UTF_8).trim().hexToBytesOrNull() }
                ?.let { return it }
        }
        // The last certificate in the QE issuer chain is taken as the root.
        val rootDer = pemCertificatesDer(qeIssuerChain).lastOrNull()
        val intermediateCrlUrl = rootDer?.let { crlDistributionPointUri(it) }
            ?: throw CollateralException.MalformedResponse("no CRL distribution point in root CA cert")
        return get(intermediateCrlUrl).first
    }

    companion object {
        const val INTEL_PCS = "https://api.trustedservices.intel.com"

        /** Extract the exact raw JSON object value for [key] from [body] without re-serializing
         * (preserves the signed bytes, whitespace included). The first match is the value. */
        fun rawJsonObject(key: String, body: ByteArray): String? {
            // The first occurrence of the quoted key in the body is taken.
            val keyToken = "\"$key\"".toByteArray(Charsets.UTF_8)
            val keyStart = indexOf(body, keyToken) ?: return null
            var i = keyStart + keyToken.size
            while (i < body.size && (body[i] == ' '.code.toByte() || body[i] == '\n'.code.toByte() ||
                    body[i] == '\r'.code.toByte() || body[i] == '\t'.code.toByte())
            ) i++
            if (i >= body.size || body[i] != ':'.code.toByte()) return null
            i++
            while (i < body.size && (body[i] == ' '.code.toByte() || body[i] == '\n'.code.toByte() ||
                    body[i] == '\r'.code.toByte() || body[i] == '\t'.code.toByte())
            ) i++
            if (i >= body.size || body[i] != '{'.code.toByte()) return null
            val start = i
            var depth = 0
            var inString = false
            var escaped = false
            while (i < body.size) {
                // Non-ASCII UTF-8 bytes are 0x80 or above, so they never match the ASCII quote,
                // brace or backslash tested here.
                val c = body[i].toInt().toChar()
                if (inString) {
                    when {
                        // The byte after a backslash is skipped, so an escaped quote does not end
                        // the string.
                        escaped -> escaped = false
                        c == '\\' -> escaped = true
                        c == '"' -> inString = false
                    }
                } else {
                    when (c) {
                        '"' -> inString = true
                        '{' -> depth++
                        '}' -> {
                            // Braces inside strings are not counted; depth 0 closes the object,
                            // and the slice includes that brace, e.g. start 5, i 6 gives the 2
                            // chars "{}".
                            depth--
                            if (depth == 0) return String(body, start, i - start + 1, Charsets.UTF_8)
                        }
                    }
                }
                i++
            }
            // The body ended before the braces balanced.
            return null
        }

        /** The first `http…` URI (tag 0x86) inside the certificate's CRL Distribution Points extension
         * (OID 2.5.29.31), located by its OID bytes. */
        fun crlDistributionPointUri(certDer: ByteArray): String? {
            val idx = indexOf(certDer, byteArrayOf(0x06, 0x03, 0x55, 0x1D, 0x1F)) ?: return null
            var pos = idx + 5
            // Extension layout is OID (5 bytes), an optional critical BOOLEAN (01 01 FF, 3 bytes),
            // then the OCTET STRING.
            if (pos < certDer.size && certDer[pos].toInt() == 0x01) pos = idx + 8 // skip BOOLEAN critical
            if (pos >= certDer.size || certDer[pos].toInt() != 0x04) return null // OCTET STRING
            val (vLen, vStart) = derLength(certDer, pos + 1) ?: return null
            val end = minOf(vStart + vLen, certDer.size)
            var p = vStart
            // A byte-wise scan for tag 0x86, not a structured parse; a hit must fit inside the
            // extension and start with "http" to count.
            while (p < end) {
                if (certDer[p] == 0x86.toByte()) { // [6] uniformResourceIdentifier, IA5String
                    val (iaLen, iaStart) = derLength(certDer, p + 1) ?: return null
                    if (iaStart + iaLen <= end) {
                        val uri = String(certDer, iaStart, iaLen, Charsets.UTF_8)
                        if (uri.startsWith("http")) return uri
                    }
                }
                p++
            }
            return null
        }

        /** Extract the PEM CERTIFICATE bodies from a concatenated PEM string, base64-decoded to DER. */
        fun pemCertificatesDer(pem: String): List<ByteArray> {
            val out = ArrayList<ByteArray>()
            var s = pem
            while (true) {
                val a = s.indexOf("-----BEGIN CERTIFICATE-----")
                if (a < 0) break
                val b = s.indexOf("-----END CERTIFICATE-----", startIndex = a)
                if (b < 0) break
                val der = runCatching {
                    // Line breaks are stripped because the basic Base64 decoder rejects them; a
                    // block that fails to decode is skipped.
                    Base64.getDecoder().decode(s.substring(a + "-----BEGIN CERTIFICATE-----".length, b).replace("\n", "").replace("\r", ""))
                }.getOrNull()
                der?.let { out += it }
                // Searching resumes after the END marker, so certificates are returned in chain
                // order.
                s = s.substring(b + "-----END CERTIFICATE-----".length)
            }
            return out
        }

        /** Returns (length, index of the first content byte) for the DER length field starting at [idx]. */
        private fun derLength(b: ByteArray, idx: Int): Pair<Int, Int>? {
            if (idx >= b.size) return null
            val f = b[idx].toInt() and 0xFF
            if ((f and 0x80) == 0) return f to (idx + 1)
            val n = f and 0x7F
            // Long form with 1 to 4 length bytes, all present; e.g. 82 01 2C gives length 300 with
            // content at idx + 3. Form 0x80 is rejected.
            if (n == 0 || n > 4 || idx + n >= b.size) return null
            var len = 0
            for (i in 0 until n) len = (len shl 8) or (b[idx + 1 + i].toInt() and 0xFF)
            return len to (idx + 1 + n)
        }

        private fun indexOf(haystack: ByteArray, needle: ByteArray): Int? {
            // An empty needle yields null rather than a match at 0.
            if (needle.isEmpty() || haystack.size < needle.size) return null
            val last = haystack.size - needle.size
            for (start in 0..last) {
                var match = true
                for (k in needle.indices) {
                    if (haystack[start + k] != needle[k]) { match = false; break }
                }
                if (match) return start
            }
            return null
        }
    }
}
