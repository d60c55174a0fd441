package ai.galdator.confidential

import java.math.BigInteger

/** An element of GF(2^255 - 19), the field under Curve25519 and Ed25519; 32-byte little-endian form. */
internal class Fe private constructor(private val value: BigInteger) {
    companion object {
        private val P: BigInteger = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19))
        private val P_MINUS_2: BigInteger = P.subtract(BigInteger.TWO)

        val one = Fe(BigInteger.ONE)

        fun unpack(bytes: ByteArray): Fe = Fe(BigInteger(1, bytes.reversedArray()).mod(P))

        fun pack(e: Fe): ByteArray {
            val big = e.value.toByteArray().dropWhile { it == 0.toByte() }.toByteArray()
            return (ByteArray(32 - big.size) + big).reversedArray()
        }

        fun add(a: Fe, b: Fe) = Fe(a.value.add(b.value).mod(P))
        fun sub(a: Fe, b: Fe) = Fe(a.value.subtract(b.value).mod(P))
        fun mul(a: Fe, b: Fe) = Fe(a.value.multiply(b.value).mod(P))

        /** a^(p-2), the inverse for a non-zero a; zero maps to zero. */
        fun invert(a: Fe) = Fe(a.value.modPow(P_MINUS_2, P))
    }
}
