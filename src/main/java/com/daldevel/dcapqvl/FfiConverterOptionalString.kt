/*
 * Serializes a nullable string as a presence tag and hands the payload to FfiConverterString,
 * reusing its read, write and sizing.
 */
package com.daldevel.dcapqvl

import java.nio.ByteBuffer

// A 1-byte tag (0 absent, 1 present), then the string when present.
public object FfiConverterOptionalString : FfiConverterRustBuffer<String?> {
    override fun read(buf: ByteBuffer): String? {
        // Any nonzero tag counts as present.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterString.read(buf)
    }

    /**
     * Null needs 1 byte; otherwise one more than FfiConverterString reserves.
     */
    override fun allocationSize(value: String?): ULong =
        if (value == null) 1UL else 1UL + FfiConverterString.allocationSize(value)

    override fun write(value: String?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterString.write(value, buf)
        }
    }
}
