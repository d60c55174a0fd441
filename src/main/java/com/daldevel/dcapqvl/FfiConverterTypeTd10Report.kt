/*
 * Converts a Td10Report to and from the shared buffer as fifteen byte arrays written one after
 * another. read feeds them to the constructor by position, write emits the same properties in the
 * same sequence, and allocationSize sums their sizes so the caller can reserve room before write.
 * This layout is also the leading part of a Td15Report, so changing it shifts that type too.
 */
package com.daldevel.dcapqvl

import java.nio.ByteBuffer

public object FfiConverterTypeTd10Report: FfiConverterRustBuffer<Td10Report> {
    override fun read(buf: ByteBuffer): Td10Report {
        // Every field has the same type, so if this order drifts from write the data still decodes
        // without error but lands in the wrong properties; keep it matched to the constructor's
        // parameter order.
        return Td10Report(
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
        )
    }

    /**
     * This must cover exactly the fields that write emits, or the reserved space will not match
     * what is written.
     */
    override fun allocationSize(value: Td10Report): ULong {
        return (
            FfiConverterByteArray.allocationSize(value.`teeTcbSvn`)
            + FfiConverterByteArray.allocationSize(value.`mrSeam`)
            + FfiConverterByteArray.allocationSize(value.`mrSignerSeam`)
            + FfiConverterByteArray.allocationSize(value.`seamAttributes`)
            + FfiConverterByteArray.allocationSize(value.`tdAttributes`)
            + FfiConverterByteArray.allocationSize(value.`xfam`)
            + FfiConverterByteArray.allocationSize(value.`mrTd`)
            + FfiConverterByteArray.allocationSize(value.`mrConfigId`)
            + FfiConverterByteArray.allocationSize(value.`mrOwner`)
            + FfiConverterByteArray.allocationSize(value.`mrOwnerConfig`)
            + FfiConverterByteArray.allocationSize(value.`rtMr0`)
            + FfiConverterByteArray.allocationSize(value.`rtMr1`)
            + FfiConverterByteArray.allocationSize(value.`rtMr2`)
            + FfiConverterByteArray.allocationSize(value.`rtMr3`)
            + FfiConverterByteArray.allocationSize(value.`reportData`)
        )
    }

    /**
     * This order defines the wire layout, with teeTcbSvn first and reportData last, and reading
     * back must consume the same fifteen arrays in the same order.
     */
    override fun write(value: Td10Report, buf: ByteBuffer) {
            FfiConverterByteArray.write(value.`teeTcbSvn`, buf)
            FfiConverterByteArray.write(value.`mrSeam`, buf)
            FfiConverterByteArray.write(value.`mrSignerSeam`, buf)
            FfiConverterByteArray.write(value.`seamAttributes`, buf)
            FfiConverterByteArray.write(value.`tdAttributes`, buf)
            FfiConverterByteArray.write(value.`xfam`, buf)
            FfiConverterByteArray.write(value.`mrTd`, buf)
            FfiConverterByteArray.write(value.`mrConfigId`, buf)
            FfiConverterByteArray.write(value.`mrOwner`, buf)
            FfiConverterByteArray.write(value.`mrOwnerConfig`, buf)
            FfiConverterByteArray.write(value.`rtMr0`, buf)
            FfiConverterByteArray.write(value.`rtMr1`, buf)
            FfiConverterByteArray.write(value.`rtMr2`, buf)
            FfiConverterByteArray.write(value.`rtMr3`, buf)
            FfiConverterByteArray.write(value.`reportData`, buf)
    }
}
