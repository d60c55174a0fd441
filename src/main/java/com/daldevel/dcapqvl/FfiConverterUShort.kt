/*
 * Maps UShort to a JVM Short by keeping its 16 bits, and stores it as 2 bytes.
 */
package com.daldevel.dcapqvl

import java.nio.ByteBuffer

public object FfiConverterUShort : FfiConverter<UShort, Short> {
    /**
     * Short -1 lifts to 65535, and values above 32767 lower to negative Shorts.
     */
    override fun lift(value: Short): UShort = value.toUShort()

    override fun read(buf: ByteBuffer): UShort = lift(buf.getShort())

    override fun lower(value: UShort): Short = value.toShort()

    override fun allocationSize(value: UShort) = 2UL

    override fun write(value: UShort, buf: ByteBuffer) {
        buf.putShort(value.toShort())
    }
}
