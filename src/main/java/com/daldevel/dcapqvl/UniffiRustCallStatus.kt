package com.daldevel.dcapqvl

import com.sun.jna.Structure

// The call-status out-parameter of every scaffolding call: code 0 success, 1 an error serialized in
// error_buf, 2 an unexpected error (panic) whose message, if any, is in error_buf.
@Structure.FieldOrder("code", "error_buf")
internal open class UniffiRustCallStatus : Structure() {
    @JvmField var code: Byte = 0
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    class ByValue : UniffiRustCallStatus(), Structure.ByValue

    fun isSuccess(): Boolean = code == 0.toByte()

    fun isError(): Boolean = code == 1.toByte()

    fun isPanic(): Boolean = code == 2.toByte()
}
