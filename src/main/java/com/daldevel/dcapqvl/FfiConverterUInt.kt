/*
 * Maps UInt to a JVM Int by keeping all 32 bits, and stores it as 4 bytes.
 */
package com.daldevel.dcapqvl

import java.nio.ByteBuffer

public object FfiConverterUInt : FfiConverter<UInt, Int> {
    /**
     * The bits are kept, so Int -1 lifts to 4294967295.
     */
    override fun lift(value: Int): UInt = value.toUInt()

    override fun read(buf: ByteBuffer): UInt = lift(buf.getInt())

    override fun lower(value: UInt): Int = value.toInt()

    override fun allocationSize(value: UInt) = 4UL

    override fun write(value: UInt, buf: ByteBuffer) {
        buf.putInt(value.toInt())
    }
}
