/*
 * Serializes byte arrays for RustBuffer transfer; read, write and allocationSize all use the same
 * layout, so a written array reads back unchanged.
 */
package com.daldevel.dcapqvl

import java.nio.ByteBuffer

// A 4-byte length, then the bytes.
public object FfiConverterByteArray : FfiConverterRustBuffer<ByteArray> {
    override fun read(buf: ByteBuffer): ByteArray {
        val len = buf.getInt()
        val byteArr = ByteArray(len)
        buf.get(byteArr)
        return byteArr
    }

    /**
     * A 10-byte array needs 4 + 10 = 14 bytes.
     */
    override fun allocationSize(value: ByteArray): ULong = 4UL + value.size.toULong()

    override fun write(value: ByteArray, buf: ByteBuffer) {
        buf.putInt(value.size)
        buf.put(value)
    }
}
