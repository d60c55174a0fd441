/*
 * Serializes a TcbStatusWithAdvisory as its status tag followed by its list of advisory IDs, with
 * read, write and allocationSize all walking these two fields in that order.
 */
package com.daldevel.dcapqvl

import java.nio.ByteBuffer

public object FfiConverterTypeTcbStatusWithAdvisory: FfiConverterRustBuffer<TcbStatusWithAdvisory> {
    override fun read(buf: ByteBuffer): TcbStatusWithAdvisory {
        return TcbStatusWithAdvisory(
            FfiConverterTypeTcbStatus.read(buf),
            FfiConverterSequenceString.read(buf),
        )
    }

    /**
     * The status part always adds 4 to the total, and the list adds its own size.
     */
    override fun allocationSize(value: TcbStatusWithAdvisory): ULong {
        return (
            FfiConverterTypeTcbStatus.allocationSize(value.`status`)
            + FfiConverterSequenceString.allocationSize(value.`advisoryIds`)
        )
    }

    override fun write(value: TcbStatusWithAdvisory, buf: ByteBuffer) {
            FfiConverterTypeTcbStatus.write(value.`status`, buf)
            FfiConverterSequenceString.write(value.`advisoryIds`, buf)
    }
}
