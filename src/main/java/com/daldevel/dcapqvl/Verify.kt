package com.daldevel.dcapqvl

/**
 * Verifies [rawQuote] against the collateral JSON [collateralJson] at [nowSecs] (Unix seconds).
 *
 * @throws DcapException when the quote or collateral can't be decoded or the quote doesn't verify.
 */
@Throws(DcapException::class)
fun verify(rawQuote: ByteArray, collateralJson: ByteArray, nowSecs: ULong): VerifiedReport {
    val status = UniffiRustCallStatus()
    val result = UniffiLib.INSTANCE.uniffi_dcap_qvl_mobile_fn_func_verify(
        FfiConverterByteArray.lower(rawQuote),
        FfiConverterByteArray.lower(collateralJson),
        FfiConverterULong.lower(nowSecs),
        status,
    )
    uniffiCheckCallStatus(DcapException, status)
    return FfiConverterTypeVerifiedReport.lift(result)
}
