package com.daldevel.dcapqvl

import com.sun.jna.Library
import com.sun.jna.Native

// JNA binding of the native `dcap_qvl_mobile` library: the scaffolding functions the bindings call.
internal interface UniffiLib : Library {
    companion object {
        /** Loaded on first use; JNA looks the library up on `jna.library.path`, then the system paths. */
        internal val INSTANCE: UniffiLib by lazy {
            Native.load("dcap_qvl_mobile", UniffiLib::class.java)
        }
    }

    fun ffi_dcap_qvl_mobile_rustbuffer_alloc(size: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue

    fun ffi_dcap_qvl_mobile_rustbuffer_free(buf: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus)

    fun uniffi_dcap_qvl_mobile_fn_func_verify(
        raw_quote: RustBuffer.ByValue,
        collateral_json: RustBuffer.ByValue,
        now_secs: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
}
