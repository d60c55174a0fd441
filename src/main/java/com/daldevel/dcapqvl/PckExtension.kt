package com.daldevel.dcapqvl

/**
 * The Intel SGX extension of a PCK certificate.
 */
data class PckExtension(
    var ppid: ByteArray,
    var cpuSvn: ByteArray,
    var pceSvn: UShort,
    var pceId: ByteArray,
    var fmspc: ByteArray,
    var sgxType: ULong,
    var platformInstanceId: ByteArray?,
    var rawExtension: ByteArray,
) {
    companion object
}
