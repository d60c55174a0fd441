package com.daldevel.dcapqvl

import java.nio.ByteBuffer

internal object FfiConverterTypeDcapError : FfiConverterRustBuffer<DcapException> {
    override fun read(buf: ByteBuffer): DcapException =
        when (buf.int) {
            1 -> DcapException.Parse(
                FfiConverterString.read(buf),
            )
            2 -> DcapException.Verify(
                FfiConverterString.read(buf),
            )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }

    /**
     * The size is 4 for both variants because write emits only the 4-byte tag and no message.
     */
    @Suppress("UNUSED_EXPRESSION")
    override fun allocationSize(value: DcapException) =
        when (value) {
            is DcapException.Parse -> (
                // Only the size for the Int that specifies the variant
                4UL
            )
            is DcapException.Verify -> (
                // Only the size for the Int that specifies the variant
                4UL
            )
        }

    override fun write(
        value: DcapException,
        buf: ByteBuffer,
    ) {
        when (value) {
            is DcapException.Parse -> {
                buf.putInt(1)
                Unit
            }
            is DcapException.Verify -> {
                buf.putInt(2)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
