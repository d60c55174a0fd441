package ai.galdator.confidential

import java.security.SecureRandom

import org.bouncycastle.math.ec.rfc7748.X25519

/**
 * Anonymous-sender, X25519-based sealed envelope for request/response
 * payloads.
 *
 * - Wire format:  eph_pub(32 raw) || XChaCha.SealedBox.combined
 * - Hex-encoded by [E2EEPeer].
 *
 * The symmetric key is derived via `HKDF-SHA256(ikm = X25519 secret,
 * info = "ed25519_encryption", salt = empty, output = 32 bytes)`.
 */
internal object E2EEEnvelope {

    private const val HKDF_INFO = "ed25519_encryption"

    /** Encrypt [plaintext] for the recipient indicated by [recipientPubKey]. */
    fun seal(plaintext: ByteArray, recipientPubKey: ByteArray): ByteArray {
        // Only a 32-byte raw X25519 key is accepted; other lengths fail before any randomness is
        // drawn.
        if (recipientPubKey.size != 32) throw E2EEError.InvalidKeyLength

        // A fresh ephemeral secret per call makes every seal of the same plaintext differ and
        // keeps the sender anonymous.
        val ephSeed = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val ephPub = Ed25519ToX25519.x25519PublicKey(ephSeed)

        val shared = ByteArray(32)
        // BouncyCastle reports false when the shared secret comes out all zero, as with a
        // low-order recipient point.
        if (!X25519.calculateAgreement(ephSeed, 0, recipientPubKey, 0, shared, 0)) {
            throw E2EEError.EncryptionFailed
        }

        val symKey = deriveKey(shared)
        val sealed = XChaChaPoly.seal(plaintext, symKey).combined
        // The ephemeral key goes first so open can split at a fixed 32-byte offset.
        return ephPub + sealed
    }

    /** Decrypt an envelope produced by [seal]. */
    fun open(wireFormat: ByteArray, privateKey: ByteArray): ByteArray {
        // Shortest accepted envelope: 32-byte ephemeral key plus a 40-byte sealed box
        if (wireFormat.size < 72) throw E2EEError.DecryptionFailed
        val ephPub = wireFormat.copyOfRange(0, 32)
        val box = XChaChaPoly.SealedBox.fromCombined(wireFormat.copyOfRange(32, wireFormat.size))

        val shared = ByteArray(32)
        if (!X25519.calculateAgreement(privateKey, 0, ephPub, 0, shared, 0)) {
            throw E2EEError.DecryptionFailed
        }

        // Every AEAD failure, such as a bad tag or a wrong key, surfaces as DecryptionFailed.
        return try {
            XChaChaPoly.open(box, deriveKey(shared))
        } catch (e: Exception) {
            throw E2EEError.DecryptionFailed
        }
    }

    /**
     * Both ends must use the same info string, empty salt and 32-byte output, or keys won't match.
     */
    fun deriveKey(shared: ByteArray): ByteArray =
        Hkdf.sha256(ikm = shared, salt = ByteArray(0), info = HKDF_INFO.toByteArray(Charsets.UTF_8), outLen = 32)
}
