package ai.galdator.confidential

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Whether [publicKey] signed [text], checking the 64-byte hex signature
 * (optionally `0x`-prefixed) with BouncyCastle's Ed25519. Any malformed
 * input is simply reported as `false`.
 */
object Ed25519Signature {
    fun isValid(text: String, signatureHex: String, publicKey: ByteArray): Boolean {
        val sig = signatureHex.removePrefix("0x").hexToBytesOrNull() ?: return false
        // Ed25519 signatures are 64 bytes and public keys 32, so other sizes never reach the
        // signer.
        if (sig.size != 64 || publicKey.size != 32) return false
        // Exceptions from key parsing or verification become false.
        return runCatching {
            val verifier = Ed25519Signer().apply {
                init(false, Ed25519PublicKeyParameters(publicKey, 0))
            }
            // The signature covers the UTF-8 bytes of text.
            val message = text.toByteArray(Charsets.UTF_8)
            verifier.update(message, 0, message.size)
            verifier.verifySignature(sig)
        }.getOrDefault(false)
    }
}
