package com.daldevel.dcapqvl

/**
 * The verifier's error: the message says what failed. Raised through the call status, as
 * [FfiConverterTypeDcapError] reads it.
 */
sealed class DcapException(message: String) : kotlin.Exception(message) {
    /** The quote or the collateral could not be decoded. */
    class Parse(message: String) : DcapException(message)

    /** The quote decoded but did not verify against the collateral. */
    class Verify(message: String) : DcapException(message)

    internal companion object ErrorHandler : UniffiRustCallStatusErrorHandler<DcapException> {
        override fun lift(error_buf: RustBuffer.ByValue): DcapException = FfiConverterTypeDcapError.lift(error_buf)
    }
}
