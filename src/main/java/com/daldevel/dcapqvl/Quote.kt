package com.daldevel.dcapqvl

/**
 * A decoded quote: header, report body, and what its certification data carries.
 */
data class Quote(
    var header: QuoteHeader,
    var report: Report,
    /** Certification data type */
    var certType: UShort,
    /** PCK certificate chain, PEM */
    var certChainPem: String?,
    /** FMSPC of the PCK certificate, hex */
    var fmspc: String?,
    /** Issuing CA of the PCK certificate */
    var ca: String?,
    var kind: QuoteKind,
) {
    companion object
}
