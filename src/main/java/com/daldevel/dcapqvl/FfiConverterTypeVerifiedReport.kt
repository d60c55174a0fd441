/*
 * Serializes a VerifiedReport by chaining the converters for its six fields: a string, a string
 * list, the tagged Report union, a byte array and two TcbStatusWithAdvisory values. read, write
 * and allocationSize must walk the fields in the same order.
 */
package com.daldevel.dcapqvl

import java.nio.ByteBuffer

public object FfiConverterTypeVerifiedReport: FfiConverterRustBuffer<VerifiedReport> {
    override fun read(buf: ByteBuffer): VerifiedReport {
        // The last two arguments share a type, so swapping them here or in write would silently
        // exchange the qeStatus and platformStatus values.
        return VerifiedReport(
            FfiConverterString.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterTypeReport.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterTypeTcbStatusWithAdvisory.read(buf),
            FfiConverterTypeTcbStatusWithAdvisory.read(buf),
        )
    }

    override fun allocationSize(value: VerifiedReport): ULong {
        return (
            FfiConverterString.allocationSize(value.`status`)
            + FfiConverterSequenceString.allocationSize(value.`advisoryIds`)
            + FfiConverterTypeReport.allocationSize(value.`report`)
            + FfiConverterByteArray.allocationSize(value.`ppid`)
            + FfiConverterTypeTcbStatusWithAdvisory.allocationSize(value.`qeStatus`)
            + FfiConverterTypeTcbStatusWithAdvisory.allocationSize(value.`platformStatus`)
        )
    }

    override fun write(value: VerifiedReport, buf: ByteBuffer) {
            FfiConverterString.write(value.`status`, buf)
            FfiConverterSequenceString.write(value.`advisoryIds`, buf)
            // This writes a 4-byte variant tag before the report body, and that converter's
            // allocationSize counts the tag.
            FfiConverterTypeReport.write(value.`report`, buf)
            FfiConverterByteArray.write(value.`ppid`, buf)
            FfiConverterTypeTcbStatusWithAdvisory.write(value.`qeStatus`, buf)
            FfiConverterTypeTcbStatusWithAdvisory.write(value.`platformStatus`, buf)
    }
}
