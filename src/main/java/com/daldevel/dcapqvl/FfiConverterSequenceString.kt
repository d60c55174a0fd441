/*
 * Moves a list of strings through a byte buffer as a 4-byte count, then each string's
 * length-prefixed UTF-8 bytes.
 */
package com.daldevel.dcapqvl

import java.nio.ByteBuffer

internal object FfiConverterSequenceString : FfiConverterRustBuffer<List<String>> {
    override fun read(buf: ByteBuffer): List<String> {
        val len = buf.int
        return List<String>(len) {
            FfiConverterString.read(buf)
        }
    }

    override fun allocationSize(value: List<String>): ULong {
        val sizeForLength = 4UL
        // A worst-case estimate: ["ab"] gives 4 + (3*2 + 4) = 14, though write emits only 10
        // bytes.
        val sizeForItems =
            value.sumOf { FfiConverterString.allocationSize(it) }
        return sizeForLength + sizeForItems
    }

    override fun write(
        value: List<String>,
        buf: ByteBuffer,
    ) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterString.write(it, buf)
        }
    }
}
