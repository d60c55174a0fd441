/*
 * Stores a QuoteKind as a 4-byte ordinal plus one. read maps it back through values() and turns
 * zero or out-of-range values into a RuntimeException.
 */
package com.daldevel.dcapqvl

import java.nio.ByteBuffer

internal object FfiConverterTypeQuoteKind : FfiConverterRustBuffer<QuoteKind> {
    override fun read(buf: ByteBuffer) = try {
        QuoteKind.values()[buf.int - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: QuoteKind) = 4UL

    override fun write(value: QuoteKind, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
