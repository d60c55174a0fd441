/*
 * Computes a 32-byte Keccak-256 digest in one pass. hash pads the whole message into a new buffer
 * and XORs it into a 25-lane state 136 bytes at a time, running keccakF after each block. It then
 * reads the digest from the first four lanes. keccakF, rho and RC keep no state between calls.
 */
package ai.galdator.confidential

/**
 * Keccak-256 with the original Keccak padding (0x01 … 0x80), not FIPS SHA3-256.
 */
internal object Keccak256 {

    fun hash(message: ByteArray): ByteArray {
        val state = LongArray(25)
        val rate = 136 // 1088 bits
        // Padding always adds at least one byte: a 135-byte message pads to 136, a 136-byte one to
        // 272 and an empty one to 136.
        val padded = message.size + (rate - (message.size % rate))
        val block = ByteArray(padded)
        message.copyInto(block)
        block[message.size] = 0x01
        // ORing instead of assigning keeps the 0x01 when both marks fall on the same last byte, so
        // a 135-byte message ends in 0x81.
        block[padded - 1] = (block[padded - 1].toInt() or 0x80).toByte()
        var offset = 0
        while (offset < padded) {
            for (i in 0 until rate / 8) {
                var lane = 0L
                // Lanes are read little-endian: byte j of each 8-byte group fills bits 8j to 8j+7.
                for (j in 0 until 8) lane = lane or ((block[offset + i * 8 + j].toLong() and 0xFF) shl (8 * j))
                state[i] = state[i] xor lane
            }
            keccakF(state)
            offset += rate
        }
        val result = ByteArray(32)
        // The 32 output bytes fit within one 136-byte block, so the first four lanes are written
        // out little-endian with no further permutation.
        for (i in 0 until 4) {
            var lane = state[i]
            for (j in 0 until 8) {
                result[i * 8 + j] = (lane and 0xFF).toByte()
                lane = lane ushr 8
            }
        }
        return result
    }

    private fun keccakF(a: LongArray) {
        val c = LongArray(5)
        val b = LongArray(25)
        for (round in 0 until 24) {
            for (x in 0 until 5) c[x] = a[x] xor a[x + 5] xor a[x + 10] xor a[x + 15] xor a[x + 20]
            for (x in 0 until 5) {
                val d = c[(x + 4) % 5] xor c[(x + 1) % 5].rotateLeft(1)
                for (y in 0 until 5) a[x + 5 * y] = a[x + 5 * y] xor d
            }
            // rho + pi → b[y + 5*((2x+3y) % 5)] = rotl(a[x+5y], rho[x+5y])
            for (x in 0 until 5) for (y in 0 until 5) {
                val i = x + 5 * y
                b[y + 5 * ((2 * x + 3 * y) % 5)] = a[i].rotateLeft(rho[i])
            }
            // chi
            for (y in 0 until 5) for (x in 0 until 5)
                a[x + 5 * y] = b[x + 5 * y] xor (b[(x + 1) % 5 + 5 * y].inv() and b[(x + 2) % 5 + 5 * y])
            // iota
            a[0] = a[0] xor RC[round]
        }
    }

    // Rotation offsets, index x + 5*y.
    private val rho = intArrayOf(
        0, 1, 62, 28, 27, 36, 44, 6, 55, 20,
        3, 10, 43, 25, 39, 41, 45, 15, 21, 8,
        18, 2, 61, 56, 14,
    )

    /**
     * Holds one constant per round; each of keccakF's 24 rounds XORs its constant into lane 0 as
     * the last step.
     */
    private val RC = longArrayOf(
        0x0000000000000001L, 0x0000000000008082L, 0x800000000000808auL.toLong(), 0x8000000080008000uL.toLong(),
        0x000000000000808bL, 0x0000000080000001L, 0x8000000080008081uL.toLong(), 0x8000000000008009uL.toLong(),
        0x000000000000008aL, 0x0000000000000088L, 0x0000000080008009L, 0x000000008000000aL,
        0x000000008000808bL, 0x800000000000008buL.toLong(), 0x8000000000008089uL.toLong(), 0x8000000000008003uL.toLong(),
        0x8000000000008002uL.toLong(), 0x8000000000000080uL.toLong(), 0x000000000000800aL, 0x800000008000000auL.toLong(),
        0x8000000080008081uL.toLong(), 0x8000000000008080uL.toLong(), 0x0000000080000001L, 0x8000000080008008uL.toLong(),
    )
}
