/*
 * Converts an SgxReport to and from the shared byte buffer as its eight fields laid out back to
 * back, with no tag or header. read rebuilds the value by passing the fields to the constructor by
 * position, write emits them in the same sequence, and allocationSize adds up each field's own
 * size so a buffer can be sized before writing. All three methods must list the fields in
 * identical order.
 */
package com.daldevel.dcapqvl

import java.nio.ByteBuffer

public object FfiConverterTypeSgxReport: FfiConverterRustBuffer<SgxReport> {
    override fun read(buf: ByteBuffer): SgxReport {
        // Arguments are positional, so each read must line up with both the constructor parameter
        // and the write at the same position.
        return SgxReport(
            FfiConverterByteArray.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterUShort.read(buf),
            FfiConverterUShort.read(buf),
            FfiConverterByteArray.read(buf),
        )
    }

    override fun allocationSize(value: SgxReport): ULong {
        return (
            FfiConverterByteArray.allocationSize(value.`cpuSvn`)
            + FfiConverterUInt.allocationSize(value.`miscSelect`)
            + FfiConverterByteArray.allocationSize(value.`attributes`)
            + FfiConverterByteArray.allocationSize(value.`mrEnclave`)
            + FfiConverterByteArray.allocationSize(value.`mrSigner`)
            + FfiConverterUShort.allocationSize(value.`isvProdId`)
            + FfiConverterUShort.allocationSize(value.`isvSvn`)
            + FfiConverterByteArray.allocationSize(value.`reportData`)
        )
    }

    override fun write(value: SgxReport, buf: ByteBuffer) {
            FfiConverterByteArray.write(value.`cpuSvn`, buf)
            FfiConverterUInt.write(value.`miscSelect`, buf)
            FfiConverterByteArray.write(value.`attributes`, buf)
            FfiConverterByteArray.write(value.`mrEnclave`, buf)
            FfiConverterByteArray.write(value.`mrSigner`, buf)
            FfiConverterUShort.write(value.`isvProdId`, buf)
            FfiConverterUShort.write(value.`isvSvn`, buf)
            FfiConverterByteArray.write(value.`reportData`, buf)
    }
}
