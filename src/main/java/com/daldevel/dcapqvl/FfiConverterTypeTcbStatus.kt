/*
 * Encodes a TcbStatus as a 4-byte Int holding its ordinal plus one.
 */
package com.daldevel.dcapqvl

import java.nio.ByteBuffer

public object FfiConverterTypeTcbStatus: FfiConverterRustBuffer<TcbStatus> {
    override fun read(buf: ByteBuffer) = try {
        // Wire value 1 gives index 0; a value of 0 or one past the last constant falls outside the
        // array and is rethrown.
        TcbStatus.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: TcbStatus) = 4UL

    override fun write(value: TcbStatus, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
