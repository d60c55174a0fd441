/*
 * Serializes a nullable byte array as a presence tag and hands the payload to
 * FfiConverterByteArray, so both converters share one payload layout.
 */
package com.daldevel.dcapqvl

import java.nio.ByteBuffer

// A 1-byte tag (0 absent, 1 present), then the byte array when present.
public object FfiConverterOptionalByteArray : FfiConverterRustBuffer<ByteArray?> {
    override fun read(buf: ByteBuffer): ByteArray? {
        // Any nonzero tag is read as present.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterByteArray.read(buf)
    }

    /**
     * Null needs 1 byte, and a 10-byte array needs 1 + 14 = 15.
     */
    override fun allocationSize(value: ByteArray?): ULong =
        if (value == null) 1UL else 1UL + FfiConverterByteArray.allocationSize(value)

    override fun write(value: ByteArray?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterByteArray.write(value, buf)
        }
    }
}
