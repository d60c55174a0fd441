package ai.galdator.confidential

import java.math.BigInteger
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.bouncycastle.math.ec.ECAlgorithms
import org.bouncycastle.util.BigIntegers

/**
 * Ethereum personal-message (EIP-191) signatures over secp256k1: the signer's address is
 * recovered from the 65-byte `r || s || v` signature, the way `ecrecover` does.
 */
object EthereumSignature {

    private val curve = CustomNamedCurves.getByName("secp256k1")

    /** The EIP-191 digest: Keccak-256 of "\u0019Ethereum Signed Message:\n" + byte length + text. */
    fun messageHash(text: String): ByteArray {
        val message = text.toByteArray(Charsets.UTF_8)
        val prefix = "\u0019Ethereum Signed Message:\n${message.size}".toByteArray(Charsets.UTF_8)
        return Keccak256.hash(prefix + message)
    }

    /** The lowercase `0x` address that signed [text], or null when the signature doesn't recover. */
    fun recoverAddress(text: String, signatureHex: String): String? {
        val sig = signatureHex.removePrefix("0x").hexToBytesOrNull() ?: return null
        if (sig.size != 65) return null
        val r = BigInteger(1, sig.copyOfRange(0, 32))
        val s = BigInteger(1, sig.copyOfRange(32, 64))
        val v = sig[64].toInt() and 0xFF
        val recId = when (v) {
            0, 1 -> v
            27, 28 -> v - 27
            else -> return null
        }
        val n = curve.n
        if (r.signum() <= 0 || r >= n || s.signum() <= 0 || s >= n) return null
        val e = BigInteger(1, messageHash(text))
        val publicKey = runCatching {
            // R is the point with x = r whose y parity is the recovery id.
            val point = curve.curve.decodePoint(byteArrayOf((0x02 + recId).toByte()) + BigIntegers.asUnsignedByteArray(32, r))
            val rInv = r.modInverse(n)
            // Q = r^-1 (sR - eG)
            ECAlgorithms.sumOfTwoMultiplies(curve.g, e.negate().multiply(rInv).mod(n), point, s.multiply(rInv).mod(n))
                .normalize()
        }.getOrNull() ?: return null
        if (publicKey.isInfinity) return null
        val uncompressed = publicKey.getEncoded(false)
        val address = Keccak256.hash(uncompressed.copyOfRange(1, 65)).copyOfRange(12, 32)
        return "0x" + address.toHex()
    }
}
