package ai.galdator.confidential

import java.security.MessageDigest
import org.bouncycastle.math.ec.rfc7748.X25519

/** Key derivation between Ed25519 and X25519 keys. */
object Ed25519ToX25519 {
    /** Small-order ("low-order") u-coordinates. A peer key taking any of
     *  them forces the X25519 shared secret to all-zeros and must be rejected. */
    private val lowOrderUHex = setOf(
        "0000000000000000000000000000000000000000000000000000000000000000",
        "0100000000000000000000000000000000000000000000000000000000000000",
        "e0eb7a7c3b41b8ae1656e3faf19fc46ada098deb9c32b1fd866205165f49b800",
        "5f9c95bca3508c24b1d0b1559c83ef5b04445cc4581c8e86d8224eddd09f1157",
        "ecffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff7f",
    )

    /** X25519 private scalar from the 32-byte Ed25519 seed (clamped). */
    fun privateKey(seed: ByteArray): ByteArray {
        // Only the first 32 bytes of the SHA-512 digest form the scalar.
        val h = MessageDigest.getInstance("SHA-512").digest(seed)
        val scalar = h.copyOf(32)
        // Clearing the low three bits makes the scalar a multiple of the cofactor 8.
        scalar[0] = (scalar[0].toInt() and 0xF8).toByte()
        // Clear the top bit and set bit 254, the standard X25519 clamping.
        scalar[31] = ((scalar[31].toInt() and 0x7F) or 0x40).toByte()
        return scalar
    }

    /** Public X25519 key for a given X25519 private scalar ([privateKey]). */
    fun x25519PublicKey(privateKey: ByteArray): ByteArray {
        val out = ByteArray(32)
        X25519.generatePublicKey(privateKey, 0, out, 0)
        return out
    }

    /** X25519 public key for an Ed25519 public key (birational map). */
    fun publicKey(edPub: ByteArray): ByteArray {
        if (edPub.size != 32) throw E2EEError.InvalidKeyLength
        val b = edPub.copyOf()
        // Drop the x sign bit, keeping only the y coordinate.
        b[31] = (b[31].toInt() and 0x7F).toByte()
        val e = Fe.unpack(b)
        // u = (1 + y) / (1 - y) maps the Edwards y to the Montgomery u.
        val out = Fe.pack(Fe.mul(Fe.add(Fe.one, e), Fe.invert(Fe.sub(Fe.one, e))))
        // Reject keys whose u would make the shared secret all zeros.
        if (out.toHex() in lowOrderUHex) throw E2EEError.LowOrderPublicKey
        return out
    }
}
