package ai.galdator.confidential

import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.util.concurrent.CancellationException

/**
 * Fetches a message signature through the injected fetcher and produces a [ResponseVerification]
 * that pairs the signature against the captured exchange - not the re-rendered display text.
 *
 *  - ECDSA identity is `recover(signatureText, sig)`, which must match either the
 *    attestation's `gpuSigningAddress` (provider key) or its `signingAddress` (gateway key).
 *    The recovered address is disambiguated by signature_kind against the matching side,
 *    so gateway and provider keys can't be confused.
 *  - Ed25519 identity is `signing_address == hex(pubkey) AND raw Ed25519.verify(text,
 *    sig, pubkey) AND attestation.e2eeKeyBoundToModelTEE == true`, for provider_tee
 *    signatures only.
 *  - Always 2000ms settle before fetching the signature, then one 4000ms wait and retry
 *    on 404, then `SignatureUnavailable` if it's still a 404.
 *  - Gateway signatures never verify fully: a matching, hardware-bound gateway key
 *    surfaces as `Unverified.GatewayTrustOnly`.
 */
object TEESignatureVerifier {

    suspend fun verify(
        chatID: String,
        attestation: AttestationRecord,
        exchange: SignedExchange?,
        fetchSignature: suspend (chatID: String, signingAlgo: String) -> Pair<Int, ByteArray>,
        /**
         * Injectable sleep used for the settle and retry waits. Defaults to a real `delay`.
         */
        sleepMs: suspend (Long) -> Unit = { ms -> delay(ms) },
    ): ResponseVerification {
        // Empty strings are dropped so that a blank address doesn't count as pinned.
        val pinnedAddresses = listOfNotNull(attestation.signingAddress, attestation.gpuSigningAddress)
            .filter { it.isNotEmpty() }
        // Presence alone picks the ed25519 fetch. The 32-byte length is checked only in evaluate,
        // where a key of another size gives a mismatch.
        val ed25519Pinned = attestation.modelEd25519PubKey != null
        // With nothing pinned, this returns before any sleep or network call.
        if (pinnedAddresses.isEmpty() && !ed25519Pinned) {
            return ResponseVerification.Unverified(ResponseVerification.UnverifiedReason.SignatureUnavailable)
        }
        // Checked before the settle, so a missing exchange returns without waiting.
        if (exchange == null) {
            return ResponseVerification.Unverified(
                ResponseVerification.UnverifiedReason.ContentMismatch("no captured exchange to bind")
            )
        }

        // Settle for 2000ms before the first signature fetch.
        sleepMs(2000)

        val preferred = if (ed25519Pinned) "ed25519" else "ecdsa"
        var fetched = fetch(chatID, preferred, fetchSignature, sleepMs)

        // Gateway-branding: a non-ECDSA gateway signature gets a single retry with ecdsa to recover
        // a recoverable address.
        if (fetched is Fetched.Success &&
            fetched.sig.kind == TEEMessageSignature.Kind.GATEWAY &&
            fetched.sig.signingAlgo.lowercase() != "ecdsa"
        ) {
            // The ecdsa result replaces the first one outright. If the retry fails, its failure
            // verdict is returned and the gateway signature is dropped. The retry gets its own 404
            // backoff but no second settle, so waiting can total 2000 + 4000 + 4000 = 10s.
            fetched = fetch(chatID, "ecdsa", fetchSignature, sleepMs)
        }

        // Fetched is sealed with two cases, so anything that isn't Success is a Failure and this
        // cast can't throw.
        val sig = (fetched as? Fetched.Success)?.sig ?: return (fetched as Fetched.Failure).verdict
        return evaluate(sig, attestation, exchange)
    }

    private suspend fun fetch(
        chatID: String,
        signingAlgo: String,
        fetchSignature: suspend (String, String) -> Pair<Int, ByteArray>,
        sleepMs: suspend (Long) -> Unit,
    ): Fetched {
        return try {
            var attempt = 1
            var (status, data) = fetchSignature(chatID, signingAlgo)
            while (status == 404) {
                // Backoff schedule (each iteration is a fixed-length constant inside the body):
                //   iteration 1 + 404 → sleepMs(4000) + retry  -> 6s after POST
                //   iteration 2 + 404 → return SignatureUnavailable
                // Total extra wait on a sustained-404: 4s. Calls `sleepMs` directly (the
                // suspending callback) rather than wrapping in `delay()` so the contract holds
                // when the production caller passes a non-delay implementation.
                if (attempt == 1) sleepMs(4000)
                attempt++
                if (attempt >= 3) {
                    return Fetched.Failure(
                        ResponseVerification.Unverified(ResponseVerification.UnverifiedReason.SignatureUnavailable)
                    )
                }
                val retry = fetchSignature(chatID, signingAlgo)
                status = retry.first
                data = retry.second
            }
            // Any status other than 404 reaches parsing here, and the body is read whatever the
            // status is.
            val text = String(data, Charsets.UTF_8)
            // A body that doesn't parse as a signature but carries an `error_code` key is
            // treated as SignatureUnavailable rather than a fetch failure.
            runCatching {
                json.decodeFromString(TEEMessageSignature.serializer(), text)
            }.onSuccess {
                return Fetched.Success(it)
            }.onFailure { e ->
                val looksLikeErrorCode = runCatching {
                    // jsonObject throws for arrays and primitives. That and malformed JSON both
                    // fall to false, giving FetchFailed.
                    val obj: JsonObject = json.parseToJsonElement(text).jsonObject
                    obj.containsKey("error_code")
                }.getOrDefault(false)
                return Fetched.Failure(
                    ResponseVerification.Unverified(
                        if (looksLikeErrorCode) ResponseVerification.UnverifiedReason.SignatureUnavailable
                        else ResponseVerification.UnverifiedReason.FetchFailed(e)
                    )
                )
            }
            // Unreachable: onSuccess and onFailure take inline lambdas, so both of their returns
            // leave fetch directly and runCatching never falls through to here.
            error("unreachable")
        } catch (e: CancellationException) {
            // CancellationException IS an Exception subclass. Without this rethrow the generic
            // catch below would swallow the cancellation, breaking structured-concurrency
            // propagation and any awaiting parent that expects to honor the cancel signal.
            throw e
        } catch (e: Exception) {
            // Only Exception subclasses are mapped to FetchFailed. Other Throwables propagate to
            // the caller.
            Fetched.Failure(ResponseVerification.Unverified(ResponseVerification.UnverifiedReason.FetchFailed(e)))
        }
    }

    private sealed interface Fetched {
        data class Success(val sig: TEEMessageSignature) : Fetched
        data class Failure(val verdict: ResponseVerification) : Fetched
    }

    /** Pure (no IO): pair a fetched signature with the captured exchange + attestation record. */
    fun evaluate(
        sig: TEEMessageSignature,
        att: AttestationRecord,
        exchange: SignedExchange,
    ): ResponseVerification {
        fun unverified(reason: ResponseVerification.UnverifiedReason) = ResponseVerification.Unverified(reason)

        fun mismatch(expected: String, actual: String) =
            unverified(ResponseVerification.UnverifiedReason.SignatureMismatch(expected, actual))

        if (sig.kind == TEEMessageSignature.Kind.UNKNOWN) {
            return mismatch("a provider_tee or gateway signature", "signature_kind ${sig.signatureKind ?: ""}")
        }

        // signature_text re-derivation.
        val mismatch = SignedText.mismatch(sig.text, sig.kind, exchange)
        if (mismatch != null) {
            return ResponseVerification.Unverified(ResponseVerification.UnverifiedReason.ContentMismatch(mismatch))
        }

        // Crypto check. Algorithm chosen by the signature's signing_algo.
        when (sig.signingAlgo.lowercase()) {
            "ecdsa" -> {
                val recovered = EthereumSignature.recoverAddress(sig.text, sig.signature)
                    ?: return mismatch("a valid ecdsa signature", "unrecoverable signature")
                // Disambiguate by kind so gateway-vs-provider pubkeys can't be confused.
                return when (sig.kind) {
                    TEEMessageSignature.Kind.PROVIDER_TEE -> {
                        val expected = att.gpuSigningAddress?.lowercase()
                        // Only the pinned side is lowercased here. When expected is null, the next
                        // branch's equality is also false, so a null pin always lands in mismatch.
                        if (expected != null && recovered == expected && att.gpuSigningKeyBoundToHardware == true) {
                            ResponseVerification.Verified(recovered)
                        } else if (att.gpuSigningKeyBoundToHardware != true && expected == recovered) {
                            // Key matches but isn't bound to hardware - surface a distinct reason.
                            ResponseVerification.Unverified(ResponseVerification.UnverifiedReason.SignerUnattested(recovered))
                        } else {
                            mismatch(expected ?: "an attested model key", recovered)
                        }
                    }
                    TEEMessageSignature.Kind.GATEWAY -> {
                        // Trust-only: even a matching, hardware-bound gateway key with a verified
                        // quote surfaces as Unverified, never Verified.
                        val expected = att.signingAddress?.lowercase()
                        // The gateway path also requires a verified quote, which the provider path
                        // doesn't check. Even then the result stays Unverified.
                        if (expected != null && recovered == expected && att.signingKeyBoundToHardware == true &&
                            att.quoteVerification?.isVerified == true
                        ) {
                            ResponseVerification.Unverified(ResponseVerification.UnverifiedReason.GatewayTrustOnly(recovered))
                        } else {
                            mismatch(expected ?: "an attested gateway key", recovered)
                        }
                    }
                    // Never taken, because UNKNOWN already returned above. It is kept so the when
                    // stays exhaustive.
                    TEEMessageSignature.Kind.UNKNOWN -> mismatch("a known signature_kind", "unknown")
                }
            }
            "ed25519" -> {
                // Ed25519 branch. Verify against the pinned model pubkey AND
                // the structural identity gate (signing_address == hex(pubkey)).
                val pin = att.modelEd25519PubKey?.takeIf { it.size == 32 }
                // A gateway-kind ed25519 signature always falls through to mismatch.
                if (sig.kind == TEEMessageSignature.Kind.PROVIDER_TEE && pin != null &&
                    att.e2eeKeyBoundToModelTEE == true
                ) {
                    // The identity gate runs before the signature check, so a wrong address never
                    // reaches Ed25519 verification.
                    if (sig.signingAddress.lowercase() == pin.toHex() &&
                        Ed25519Signature.isValid(sig.text, sig.signature, pin)
                    ) {
                        return ResponseVerification.Verified(pin.toHex())
                    }
                }
                return mismatch(
                    "a valid ed25519 signature by the attested model key",
                    sig.signingAddress.lowercase(),
                )
            }
            else -> return mismatch("ecdsa or ed25519", "unsupported signing_algo ${sig.signingAlgo}")
        }
    }

    /**
     * Unknown keys are ignored, so extra fields in a signature body don't stop it from parsing.
     */
    private val json = Json { ignoreUnknownKeys = true }
}
