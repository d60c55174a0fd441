/*
 * Converts a QuoteHeader to and from a byte buffer in one fixed field sequence: version,
 * attestation key type, TEE type, QE and PCE SVNs, vendor ID and user data. With no tags in the
 * stream, read must take fields in the same order write emits them. allocationSize sums the same
 * seven fields.
 */
package com.daldevel.dcapqvl

import java.nio.ByteBuffer

public object FfiConverterTypeQuoteHeader: FfiConverterRustBuffer<QuoteHeader> {
    override fun read(buf: ByteBuffer): QuoteHeader {
        return QuoteHeader(
            version = FfiConverterUShort.read(buf),
            attestationKeyType = FfiConverterUShort.read(buf),
            teeType = FfiConverterUInt.read(buf),
            qeSvn = FfiConverterUShort.read(buf),
            pceSvn = FfiConverterUShort.read(buf),
            qeVendorId = FfiConverterByteArray.read(buf),
            userData = FfiConverterByteArray.read(buf),
        )
    }

    override fun allocationSize(value: QuoteHeader) = (
            FfiConverterUShort.allocationSize(value.version) +
            FfiConverterUShort.allocationSize(value.attestationKeyType) +
            FfiConverterUInt.allocationSize(value.teeType) +
            FfiConverterUShort.allocationSize(value.qeSvn) +
            FfiConverterUShort.allocationSize(value.pceSvn) +
            FfiConverterByteArray.allocationSize(value.qeVendorId) +
            FfiConverterByteArray.allocationSize(value.userData)
    )

    override fun write(value: QuoteHeader, buf: ByteBuffer) {
        FfiConverterUShort.write(value.version, buf)
        FfiConverterUShort.write(value.attestationKeyType, buf)
        // teeType uses the UInt converter, unlike its UShort neighbors, so changing its type
        // changes the offset of every later field.
        FfiConverterUInt.write(value.teeType, buf)
        FfiConverterUShort.write(value.qeSvn, buf)
        FfiConverterUShort.write(value.pceSvn, buf)
        FfiConverterByteArray.write(value.qeVendorId, buf)
        FfiConverterByteArray.write(value.userData, buf)
    }
}
