/*
 * Converts a Quote to and from a byte buffer by chaining the converters for the header, report,
 * certificate type, three optional strings and quote kind in a fixed order. Each nested converter
 * advances the same buffer position. So read works only when fields arrive in the order write
 * produced them.
 */
package com.daldevel.dcapqvl

import java.nio.ByteBuffer

public object FfiConverterTypeQuote : FfiConverterRustBuffer<Quote> {
    override fun read(buf: ByteBuffer): Quote =
        Quote(
            header = FfiConverterTypeQuoteHeader.read(buf),
            report = FfiConverterTypeReport.read(buf),
            certType = FfiConverterUShort.read(buf),
            certChainPem = FfiConverterOptionalString.read(buf),
            fmspc = FfiConverterOptionalString.read(buf),
            ca = FfiConverterOptionalString.read(buf),
            kind = FfiConverterTypeQuoteKind.read(buf),
        )

    /**
     * Sums the seven field estimates in the same order as write, so the total covers every field
     * that write emits.
     */
    override fun allocationSize(value: Quote) =
        (
            FfiConverterTypeQuoteHeader.allocationSize(value.header) +
                FfiConverterTypeReport.allocationSize(value.report) +
                FfiConverterUShort.allocationSize(value.certType) +
                FfiConverterOptionalString.allocationSize(value.certChainPem) +
                FfiConverterOptionalString.allocationSize(value.fmspc) +
                FfiConverterOptionalString.allocationSize(value.ca) +
                FfiConverterTypeQuoteKind.allocationSize(value.kind)
        )

    override fun write(
        value: Quote,
        buf: ByteBuffer,
    ) {
        FfiConverterTypeQuoteHeader.write(value.header, buf)
        FfiConverterTypeReport.write(value.report, buf)
        FfiConverterUShort.write(value.certType, buf)
        FfiConverterOptionalString.write(value.certChainPem, buf)
        FfiConverterOptionalString.write(value.fmspc, buf)
        FfiConverterOptionalString.write(value.ca, buf)
        // kind goes last, as a 4-byte value equal to its ordinal plus one.
        FfiConverterTypeQuoteKind.write(value.kind, buf)
    }
}
