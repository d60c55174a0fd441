/*
 * Encodes a Td15Report as a complete Td10Report layout followed by two extra byte arrays, reusing
 * the Td10 converter for the leading part in all three methods.
 */
package com.daldevel.dcapqvl

import java.nio.ByteBuffer

public object FfiConverterTypeTd15Report: FfiConverterRustBuffer<Td15Report> {
    override fun read(buf: ByteBuffer): Td15Report {
        // The base must be read first because its fields sit at the front of the buffer.
        return Td15Report(
            FfiConverterTypeTd10Report.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
        )
    }

    override fun allocationSize(value: Td15Report): ULong {
        return (
            FfiConverterTypeTd10Report.allocationSize(value.`base`)
            + FfiConverterByteArray.allocationSize(value.`teeTcbSvn2`)
            + FfiConverterByteArray.allocationSize(value.`mrServiceTd`)
        )
    }

    override fun write(value: Td15Report, buf: ByteBuffer) {
            FfiConverterTypeTd10Report.write(value.`base`, buf)
            FfiConverterByteArray.write(value.`teeTcbSvn2`, buf)
            FfiConverterByteArray.write(value.`mrServiceTd`, buf)
    }
}
