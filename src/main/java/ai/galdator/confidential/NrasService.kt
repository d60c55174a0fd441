/*
 * Runs a server-side attestation check of GPU evidence. verify moves the work onto
 * VerifyWork.dispatcher. The payload's nonce is compared with the caller's before anything is
 * posted to ENDPOINT. The reply's overall token then goes through checkToken, which checks its
 * header, claims, time window, signing key and signature. Only if checkToken passes is the verdict
 * claim read by overallVerdict. The injected http client, key source, clock and logger are the
 * only outside dependencies, so tests can replace each one.
 */
package ai.galdator.confidential

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECFieldFp
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * NVIDIA's remote GPU attestation (NRAS), run from the client. The client's
 * nonce binds the evidence and the returned token to this check.
 */
class NrasService(
    private val http: NrasHttpClient = OkHttpNrasHttp(),
    private val keys: NrasKeySource = LiveNrasKeys,
    private val now: () -> Double = { System.currentTimeMillis() / 1000.0 },
    private val log: (String) -> Unit = {},
) {

    /** [payloadJson] is the GPU evidence payload; its `nonce` must match [expectedNonceHex]. */
    suspend fun verify(payloadJson: String, expectedNonceHex: String?): NrasVerification =
        withContext(VerifyWork.dispatcher) { verifyHere(payloadJson, expectedNonceHex) }

    // The result is Failed when the input or token is wrong, Inconclusive when the check could not
    // be finished (missing client nonce, service or keys unreachable, unknown key), and Verified
    // only when every step passes.
    private suspend fun verifyHere(payloadJson: String, expectedNonceHex: String?): NrasVerification {
        // A parse error, a non-object payload, a missing nonce or a non-string nonce (for example
        // "nonce": 42) all become null here and end in Failed.
        val nonce = runCatching {
            (Json.parseToJsonElement(payloadJson) as? JsonObject)?.get("nonce")
        }.getOrNull()?.let { it as? JsonPrimitive }?.takeIf { it.isString }?.contentOrNull
            ?: return NrasVerification.Failed("GPU evidence payload unparseable")

        // No client nonce → this check is not replay-proof.
        val expected = expectedNonceHex ?: return NrasVerification.Inconclusive(
            "this check failed inside galdator, so it proves nothing."
        )
        // The comparison ignores case, so "ABCD" matches "abcd". A mismatch returns before any
        // network call, so mismatched evidence is never posted.
        if (!nonce.equals(expected, ignoreCase = true)) {
            log("[nras] evidence nonce mismatch — possible replay")
            return NrasVerification.Failed("GPU evidence nonce mismatch (possible replay)")
        }

        val response = try {
            http.post(ENDPOINT, payloadJson.toByteArray(Charsets.UTF_8))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of the cancel being reported
            // as an unreachable service.
            throw e
        } catch (e: Exception) {
            log("[nras] unreachable: $e")
            return NrasVerification.Inconclusive("NVIDIA attestation service unreachable")
        }

        // The token is pulled out before the verdict so that the verdict is only read once
        // checkToken has accepted the token.
        val token = overallJwt(response)
            ?: return NrasVerification.Failed("unrecognized NRAS response")

        // `null` means the token verified fully; otherwise the verdict is
        // reported as-is.
        checkToken(token, nonce)?.let { return it }

        // overallVerdict parses the reply again. It returns null when the reply has no matching
        // pair or no verdict claim.
        val pass = overallVerdict(response)
            ?: return NrasVerification.Failed("unrecognized NRAS response")
        return if (pass) {
            log("[nras] GPU attestation verified — verdict PASS, nonce matched")
            NrasVerification.Verified
        } else {
            log("[nras] NVIDIA verdict: FAIL")
            NrasVerification.Failed("NVIDIA attestation verdict: FAIL")
        }
    }

    /**
     * Valid iff issuer is NVIDIA, `eat_nonce` echoes OUR nonce, time claims are
     * in window (±leeway), the `kid` names a key in NVIDIA's JWKS, and the
     * signature verifies.
     *
     * Returns a terminal verdict, or `null` meaning the token verified fully.
     */
    @Suppress("ReturnCount")
    suspend fun checkToken(jwt: String, nonceHex: String?): NrasVerification? {
        // The header and the signature are read only when there are exactly three segments;
        // otherwise they stay null.
        val parts = jwt.split(*charArrayOf())
        val header = if (parts.size == 3) {
            base64UrlDecode(parts[0])?.let {
                runCatching { Json.parseToJsonElement(it.toString(Charsets.UTF_8)) as? JsonObject }.getOrNull()
            }
        } else null
        // decodeJwtClaims splits the token again on its own and also requires three segments.
        val claims = decodeJwtClaims(jwt)
        val signature = if (parts.size == 3) base64UrlDecode(parts[2]) else null
        // Any segment that fails to decode or parse, including a header that is not a JSON object,
        // rejects the token as unrecognized.
        if (header == null || claims == null || signature == null) {
            return NrasVerification.Failed("unrecognized NRAS token")
        }
        if (header.string("") != "") {
            return NrasVerification.Failed("NRAS token is not ES384-signed")
        }
        val kid = header.string("") ?: return NrasVerification.Failed("NRAS token names no signing key")
        if (claims.string("") != ISSUER) {
            return NrasVerification.Failed("NRAS token issuer is not NVIDIA")
        }

        // Replay binding against the token's eat_nonce.
        val eatNonce = claims.string("eat_nonce")
        // A null nonceHex always fails here, so a token can never pass without a caller nonce. The
        // match ignores case.
        if (eatNonce == null || nonceHex == null || !eatNonce.equals(nonceHex, ignoreCase = true)) {
            return NrasVerification.Failed("NRAS token nonce mismatch (possible replay)")
        }

        // Time validity, with leeway for clock skew.
        val nbf = claims.number("")
        val exp = claims.number("exp")
        val iat = claims.number("")
        // Each of the three claims must be a JSON number; a quoted number such as "exp":"2000"
        // counts as missing.
        if (nbf == null || exp == null || iat == null) {
            return NrasVerification.Failed("NRAS token has no validity window")
        }
        val t = now()
        // With nbf=1000, exp=2000 and LEEWAY=120: t=880 passes (880+120 is not below 1000) but
        // t=879 fails, and t=2120 passes but t=2121 fails.
        if (t + LEEWAY < nbf || t - LEEWAY > exp) {
            return NrasVerification.Failed("NRAS token expired or not yet valid")
        }

        var pub: PublicKey? = null
        // The first pass may use keys the source already holds. Only if kid is not found is a
        // forced refresh tried, once. A fetch error on either pass returns Inconclusive at once.
        for (forceRefresh in listOf(false, true)) {
            val jwks = try {
                keys.jwks(forceRefresh)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log("[nras] signing keys unreachable: $e")
                return NrasVerification.Inconclusive("NVIDIA signing keys unreachable")
            }
            pub = publicKey(kid, jwks)
            if (pub != null) break
        }
        // A kid missing even after the refresh is reported as Inconclusive, not Failed.
        val key = pub ?: return NrasVerification.Inconclusive("NRAS signing key $kid not in NVIDIA's key set")

        // The signature covers the header and payload segments exactly as received, not as
        // re-encoded.
        val signingInput = "${parts[0]}.${parts[1]}".toByteArray(Charsets.UTF_8)
        val derSignature = joseToDer(signature)
        // A signature that cannot be converted, or any exception from the verifier, counts as
        // invalid.
        val valid = derSignature != null && runCatching {
            val sig = Signature.getInstance("")
            sig.initVerify(key)
            sig.update(signingInput)
            sig.verify(derSignature)
        }.getOrDefault(false)
        if (!valid) {
            log("[nras] token signature invalid")
            return NrasVerification.Failed("NRAS token signature invalid")
        }
        // null is the success signal that verifyHere waits for before reading the verdict.
        return null
    }

    companion object {
        const val ENDPOINT = "https://nras.attestation.nvidia.com/v3/attest/gpu"

        /** Required `iss` claim. */
        const val ISSUER = "https://nras.attestation.nvidia.com"

        /** Clock-skew tolerance in seconds. */
        const val LEEWAY = 120.0

        /** Extract the overall token from NRAS's `[[name, value], …]` reply. */
        fun overallJwt(response: ByteArray): String? {
            // A reply that is not a JSON array gives null.
            val json = runCatching {
                Json.parseToJsonElement(response.toString(Charsets.UTF_8)) as? JsonArray
            }.getOrNull() ?: return null
            // Elements that are not two-string pairs are skipped. The first pair whose name
            // matches wins, and later duplicates are ignored.
            for (el in json) {
                val pair = el as? JsonArray ?: continue
                if (pair.size != 2) continue
                val name = (pair[0] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
                val value = (pair[1] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
                if (name == "" && value != null) return value
            }
            return null
        }

        /** The overall attestation verdict from NRAS's `[[name, value], …]` reply. */
        fun overallVerdict(response: ByteArray): Boolean? {
            val json = runCatching {
                Json.parseToJsonElement(response.toString(Charsets.UTF_8)) as? JsonArray
            }.getOrNull() ?: return null
            for (el in json) {
                val pair = el as? JsonArray ?: continue
                if (pair.size != 2) continue
                val name = (pair[0] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
                val value = (pair[1] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
                // Only the first matching pair is looked at. If its token or claim is unusable,
                // the result is null instead of moving on to later pairs.
                if (name == "" && value != null) {
                    val claims = decodeJwtClaims(value) ?: return null
                    val result = claims["x-nvidia-overall-att-result"] as? JsonPrimitive ?: return null
                    return if (result.isString) {
                        // "Pass" and "TRUE" give true, and any other string, such as "FAIL", gives
                        // false. A JSON boolean is used as is, and a number gives null.
                        result.content.uppercase() == "PASS" || result.content.lowercase() == "true"
                    } else result.booleanOrNull
                }
            }
            return null
        }

        /** Decode a JWT's claim set (its payload segment). */
        fun decodeJwtClaims(jwt: String): JsonObject? {
            val parts = jwt.split(*charArrayOf())
            if (parts.size != 3) return null
            // Any Base64 error gives null instead of throwing.
            val raw = runCatching { Base64.getUrlDecoder().decode(parts[1]) }.getOrNull() ?: return null
            return runCatching {
                Json.parseToJsonElement(raw.toString(Charsets.UTF_8)) as? JsonObject
            }.getOrNull()
        }

        /** Base64URL (unpadded, url-safe) → bytes. Null if malformed. */
        fun base64UrlDecode(s: String): ByteArray? {
            // This maps the URL-safe alphabet to the standard one and pads to a multiple of 4. For
            // example, "abc" becomes "abc=". A length-5 input becomes "xxxxx===", which the
            // decoder rejects, so the result is null.
            var str = s.replace('-', '+').replace('_', '/')
            while (str.length % 4 != 0) str += "="
            return runCatching { Base64.getDecoder().decode(str) }.getOrNull()
        }

        /** Rebuild the EC public key named [kid] from a JWK set. Null if absent or malformed. */
        fun publicKey(kid: String, jwks: ByteArray): PublicKey? {
            // The key set must be a JSON object with a "keys" array; anything else gives null.
            val keys = runCatching {
                Json.parseToJsonElement(jwks.toString(Charsets.UTF_8)) as? JsonObject
            }.getOrNull()?.get("keys") as? JsonArray ?: return null
            // Non-object entries are ignored, and the first object whose field equals kid is used.
            val jwk = keys.filterIsInstance<JsonObject>().firstOrNull { it.string("") == kid } ?: return null
            if (jwk.string("") != "" || jwk.string("") != "") return null
            // Each coordinate must be exactly 48 bytes, the P-384 field size. BigInteger(1, …)
            // reads the bytes as unsigned.
            val x = base64UrlDecode(jwk.string("") ?: return null)?.takeIf { it.size == 48 } ?: return null
            val y = base64UrlDecode(jwk.string("") ?: return null)?.takeIf { it.size == 48 } ?: return null
            val point = ECPoint(BigInteger(1, x), BigInteger(1, y))
            // Reject coordinates outside the field or points not on the curve.
            val curve = p384.curve
            val p = (curve.field as ECFieldFp).p
            // Coordinates at or above the prime p are rejected before the curve equation is
            // checked.
            if (point.affineX >= p || point.affineY >= p) return null
            val lhs = point.affineY.modPow(BigInteger.valueOf(2), p)
            val rhs = point.affineX.pow(3).add(curve.a.multiply(point.affineX)).add(curve.b).mod(p)
            // This checks y² ≡ x³ + a·x + b (mod p). A point that fails is never passed to the
            // KeyFactory.
            if (lhs != rhs) return null
            return runCatching {
                KeyFactory.getInstance("").generatePublic(ECPublicKeySpec(point, p384))
            }.getOrNull()
        }

        /**
         * The curve parameters are built once, on first access, and are then shared by every
         * publicKey call.
         */
        private val p384: ECParameterSpec by lazy {
            AlgorithmParameters.getInstance("").let {
                it.init(ECGenParameterSpec(""))
                it.getParameterSpec(ECParameterSpec::class.java)
            }
        }

        /** JOSE IEEE-P1363 (raw r‖s) → ASN.1/DER `Ecdsa-Sig-Value`. Null unless 96 bytes. */
        fun joseToDer(raw: ByteArray): ByteArray? {
            // The input is split into two 48-byte halves, r and s.
            if (raw.size != 96) return null
            fun integer(part: ByteArray): ByteArray {
                var start = 0
                // Leading zero bytes are removed, but the loop always keeps the last byte, so an
                // all-zero half becomes a single 0.
                while (start < part.size - 1 && part[start].toInt() == 0) start++
                var v = part.copyOfRange(start, part.size)
                if (v.isEmpty()) v = byteArrayOf(0)
                // A set high bit means negative in DER — pad so the integer
                // stays positive.
                if (v[0].toInt() and 0x80 != 0) v = byteArrayOf(0) + v
                // INTEGER tag 0x02 with a one-byte length. Each value is at most 49 bytes, so the
                // short length form is enough.
                return byteArrayOf(0x02, v.size.toByte()) + v
            }
            val body = integer(raw.copyOfRange(0, 48)) + integer(raw.copyOfRange(48, 96))
            // SEQUENCE tag 0x30. The body is at most 2·(2+49)=102 bytes, under 128, so one length
            // byte is enough. If both halves have their high bit set, each becomes 02 31 plus 49
            // bytes, and the result starts 30 66.
            return byteArrayOf(0x30, body.size.toByte()) + body
        }

        /**
         * Gives null for a missing key, a non-primitive value, a JSON null, or a number or
         * boolean.
         */
        private fun JsonObject.string(key: String): String? =
            (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

        private fun JsonObject.number(key: String): Double? {
            val p = this[key] as? JsonPrimitive ?: return null
            // Quoted numbers are rejected, so only real JSON numbers are returned.
            if (p.isString) return null
            return p.doubleOrNull
        }
    }
}
