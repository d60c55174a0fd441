package com.daldevel.dcapqvl

/**
 * Quote header containing essential metadata about the TEE quote.
 */
data class QuoteHeader (
    /** Quote format version */
    var version: kotlin.UShort,
    /** Attestation key type */
    var attestationKeyType: kotlin.UShort,
    /** TEE type */
    var teeType: kotlin.UInt,
    /** QE Security Version Number */
    var qeSvn: kotlin.UShort,
    /** PCE Security Version Number */
    var pceSvn: kotlin.UShort,
    /** QE Vendor ID */
    var qeVendorId: kotlin.ByteArray,
    /** Custom user-defined data */
    var userData: kotlin.ByteArray
) {
    /**
     * The empty companion object lets extension functions be declared on QuoteHeader.Companion and
     * called as QuoteHeader.name().
     */
    companion object
}
