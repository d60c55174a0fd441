/*
 * Maps ULong to a JVM Long by keeping all 64 bits, and stores it as 8 bytes.
 */
package com.daldevel.dcapqvl

import java.nio.ByteBuffer

public object FfiConverterULong : FfiConverter<ULong, Long> {
    /**
     * A negative Long such as -1 lifts to ULong.MAX_VALUE.
     */
    override fun lift(value: Long): ULong = value.toULong()

    override fun read(buf: ByteBuffer): ULong = lift(buf.getLong())

    override fun lower(value: ULong): Long = value.toLong()

    override fun allocationSize(value: ULong) = 8UL

    override fun write(value: ULong, buf: ByteBuffer) {
        buf.putLong(value.toLong())
    }
}
