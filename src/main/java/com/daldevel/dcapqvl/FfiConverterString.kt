package com.daldevel.dcapqvl

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction

internal object FfiConverterString: FfiConverter<String, RustBuffer.ByValue> {
    // Note: we don't inherit from FfiConverterRustBuffer, because we use a
    // special encoding when lowering/lifting.  We can use `RustBuffer.len` to
    // store our length and avoid writing it out to the buffer.
    override fun lift(value: RustBuffer.ByValue): String {
        try {
            val byteArr = ByteArray(value.len.toInt())
            value.asByteBuffer()!!.get(byteArr)
            return byteArr.toString(Charsets.UTF_8)
        } finally {
            // The buffer is freed even when decoding throws, so the passed-in buffer must not be
            // used after lift.
            RustBuffer.free(value)
        }
    }

    /**
     * Inside a larger buffer, a string is a 4-byte byte count followed by that many UTF-8 bytes;
     * lift takes the length from RustBuffer.len instead.
     */
    override fun read(buf: ByteBuffer): String {
        val len = buf.int
        val byteArr = ByteArray(len)
        buf.get(byteArr)
        return byteArr.toString(Charsets.UTF_8)
    }

    fun toUtf8(value: String): ByteBuffer {
        // Make sure we don't have invalid UTF-16, check for lone surrogates.
        return Charsets.UTF_8.newEncoder().run {
            onMalformedInput(CodingErrorAction.REPORT)
            encode(CharBuffer.wrap(value))
        }
    }

    override fun lower(value: String): RustBuffer.ByValue {
        val byteBuf = toUtf8(value)
        // Copy the encoded bytes directly into a newly allocated `RustBuffer`.
        val rbuf = RustBuffer.alloc(byteBuf.limit().toULong())
        rbuf.asByteBuffer()!!.put(byteBuf)
        return rbuf
    }

    // We aren't sure exactly how many bytes our string will be once it's UTF-8
    // encoded.  Allocate 3 bytes per character of the original string.
    override fun allocationSize(value: String) = 3UL * value.length.toULong() + 4UL

    override fun write(value: String, buf: ByteBuffer) {
        val byteBuf = toUtf8(value)
        // The prefix is the encoded byte count, not value.length: "é" is 1 char but 2 UTF-8 bytes.
        buf.putInt(byteBuf.limit())
        buf.put(byteBuf)
    }
}
