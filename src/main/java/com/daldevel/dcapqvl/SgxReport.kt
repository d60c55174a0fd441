package com.daldevel.dcapqvl

/**
 * SGX platform report content.
 */
data class SgxReport (
    /** Security Version of the CPU */
    var cpuSvn: kotlin.ByteArray,
    /** Software-controlled select bits (4 bytes) */
    var miscSelect: kotlin.UInt,
    /** Enclave attributes */
    var attributes: kotlin.ByteArray,
    /** Enclave measurement */
    var mrEnclave: kotlin.ByteArray,
    /** Measurement of the enclave signer */
    var mrSigner: kotlin.ByteArray,
    /** Product ID specified by developer (2 bytes) */
    var isvProdId: kotlin.UShort,
    /** Security Version of the Enclave (2 bytes) */
    var isvSvn: kotlin.UShort,
    /** Embedded data by enclave */
    var reportData: kotlin.ByteArray
) {
    /**
     * The generated equals and hashCode compare the ByteArray fields by identity, not content, so
     * reports with equal bytes can be unequal.
     */
    companion object
}
