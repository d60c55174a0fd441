package com.daldevel.dcapqvl

import java.nio.ByteBuffer

/**
 * Encodes Report as a 4-byte variant tag (1 Sgx, 2 Td10, 3 Td15) followed by that variant's
 * fields. read, allocationSize and write must use the same numbering.
 */
public object FfiConverterTypeReport : FfiConverterRustBuffer<Report> {
    override fun read(buf: ByteBuffer): Report {
        // Tags start at 1. Any other value, including 0, throws after the tag has already been
        // consumed from the buffer.
        return when (buf.getInt()) {
            1 -> Report.Sgx(FfiConverterTypeSgxReport.read(buf))
            2 -> Report.Td10(FfiConverterTypeTd10Report.read(buf))
            3 -> Report.Td15(FfiConverterTypeTd15Report.read(buf))
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: Report) = when (value) {
        is Report.Sgx -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterTypeSgxReport.allocationSize(value.report)
            )
        }
        is Report.Td10 -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterTypeTd10Report.allocationSize(value.report)
            )
        }
        is Report.Td15 -> {
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            (
                4UL
                + FfiConverterTypeTd15Report.allocationSize(value.report)
            )
        }
    }

    override fun write(value: Report, buf: ByteBuffer) {
        when (value) {
            is Report.Sgx -> {
                buf.putInt(1)
                FfiConverterTypeSgxReport.write(value.report, buf)
                Unit
            }
            is Report.Td10 -> {
                buf.putInt(2)
                FfiConverterTypeTd10Report.write(value.report, buf)
                Unit
            }
            is Report.Td15 -> {
                buf.putInt(3)
                FfiConverterTypeTd15Report.write(value.report, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
