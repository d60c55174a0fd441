package ai.galdator.confidential

import java.security.SecureRandom
import org.bouncycastle.crypto.engines.ChaChaEngine
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.util.Pack

/**
 * XChaCha20-Poly1305 (draft-irtf-cfrg-xchacha): HChaCha20 turns the key and the first 16 nonce
 * bytes into a subkey, and Bouncy Castle's ChaCha20-Poly1305 seals under it with the nonce
 * `0x00000000 || nonce[16..24]`.
 */
internal object XChaChaPoly {

    const val NONCE_SIZE = 24
    const val TAG_SIZE = 16

    /** A sealed message; [combined] is `nonce(24) || ciphertext || tag(16)`. */
    class SealedBox(val nonce: ByteArray, val ciphertextAndTag: ByteArray) {
        val combined: ByteArray get() = nonce + ciphertextAndTag

        companion object {
            fun fromCombined(combined: ByteArray): SealedBox {
                if (combined.size < NONCE_SIZE + TAG_SIZE) throw E2EEError.DecryptionFailed
                return SealedBox(combined.copyOfRange(0, NONCE_SIZE), combined.copyOfRange(NONCE_SIZE, combined.size))
            }
        }
    }

    /** Seals [plaintext] under the 32-byte [key] with a random nonce. */
    fun seal(plaintext: ByteArray, key: ByteArray): SealedBox {
        val nonce = ByteArray(NONCE_SIZE).also { SecureRandom().nextBytes(it) }
        return SealedBox(nonce, run(true, key, nonce, plaintext))
    }

    /** Opens [box]; throws when the tag doesn't verify under [key]. */
    fun open(box: SealedBox, key: ByteArray): ByteArray = run(false, key, box.nonce, box.ciphertextAndTag)

    private fun run(encrypt: Boolean, key: ByteArray, nonce: ByteArray, input: ByteArray): ByteArray {
        if (key.size != 32) throw E2EEError.InvalidKeyLength
        val chachaNonce = ByteArray(12)
        nonce.copyInto(chachaNonce, destinationOffset = 4, startIndex = 16, endIndex = NONCE_SIZE)
        val aead = ChaCha20Poly1305()
        aead.init(encrypt, AEADParameters(KeyParameter(hChaCha20(key, nonce)), TAG_SIZE * 8, chachaNonce))
        val out = ByteArray(aead.getOutputSize(input.size))
        val n = aead.processBytes(input, 0, input.size, out, 0)
        val total = n + aead.doFinal(out, n)
        return if (total == out.size) out else out.copyOf(total)
    }

    /** HChaCha20 of the key and the first 16 nonce bytes: the 20-round state's words 0-3 and 12-15. */
    fun hChaCha20(key: ByteArray, nonce: ByteArray): ByteArray {
        val state = IntArray(16)
        // "expand 32-byte k"
        state[0] = 0x61707865; state[1] = 0x3320646e; state[2] = 0x79622d32; state[3] = 0x6b206574
        Pack.littleEndianToInt(key, 0, state, 4, 8)
        Pack.littleEndianToInt(nonce, 0, state, 12, 4)
        val x = IntArray(16)
        // chachaCore adds the input back after the rounds; HChaCha20 takes the rounds alone.
        ChaChaEngine.chachaCore(20, state, x)
        val words = IntArray(8) { i -> val j = if (i < 4) i else i + 8; x[j] - state[j] }
        return Pack.intToLittleEndian(words)
    }
}
