/*
 * Serializes a PckExtension record field by field into a shared byte buffer and reads it back,
 * handing each field to the converter for its type. The buffer carries no field names or tags. So
 * read must consume fields in exactly the order write emits them: ppid, cpuSvn, pceSvn, pceId,
 * fmspc, sgxType, platformInstanceId, rawExtension. allocationSize sums the same per-field sizes
 * so a caller can size a buffer before calling write.
 */
package com.daldevel.dcapqvl

import java.nio.ByteBuffer

public object FfiConverterTypePckExtension: FfiConverterRustBuffer<PckExtension> {
    override fun read(buf: ByteBuffer): PckExtension {
        return PckExtension(
            ppid = FfiConverterByteArray.read(buf),
            cpuSvn = FfiConverterByteArray.read(buf),
            pceSvn = FfiConverterUShort.read(buf),
            pceId = FfiConverterByteArray.read(buf),
            fmspc = FfiConverterByteArray.read(buf),
            sgxType = FfiConverterULong.read(buf),
            platformInstanceId = FfiConverterOptionalByteArray.read(buf),
            rawExtension = FfiConverterByteArray.read(buf),
        )
    }

    override fun allocationSize(value: PckExtension) = (
            FfiConverterByteArray.allocationSize(value.ppid) +
            FfiConverterByteArray.allocationSize(value.cpuSvn) +
            FfiConverterUShort.allocationSize(value.pceSvn) +
            FfiConverterByteArray.allocationSize(value.pceId) +
            FfiConverterByteArray.allocationSize(value.fmspc) +
            FfiConverterULong.allocationSize(value.sgxType) +
            FfiConverterOptionalByteArray.allocationSize(value.platformInstanceId) +
            FfiConverterByteArray.allocationSize(value.rawExtension)
    )

    override fun write(value: PckExtension, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.ppid, buf)
        FfiConverterByteArray.write(value.cpuSvn, buf)
        FfiConverterUShort.write(value.pceSvn, buf)
        FfiConverterByteArray.write(value.pceId, buf)
        FfiConverterByteArray.write(value.fmspc, buf)
        FfiConverterULong.write(value.sgxType, buf)
        // Reordering any of these writes without the same change in read would shift every later
        // field.
        FfiConverterOptionalByteArray.write(value.platformInstanceId, buf)
        FfiConverterByteArray.write(value.rawExtension, buf)
    }
}
