package com.daldevel.dcapqvl

/**
 * Report that can be either SGX or TDX (1.0 or 1.5)
 */
sealed class Report {
    /** SGX platform report */
    data class Sgx(val report: SgxReport) : Report() {
        companion object
    }
    /** TDX 1.0 report */
    data class Td10(val report: Td10Report) : Report() {
        companion object
    }
    /** TDX 1.5 report */
    data class Td15(val report: Td15Report) : Report() {
        companion object
    }
    /**
     * Because Report is sealed, a when over Sgx, Td10 and Td15 is exhaustive without an else
     * branch.
     */
    companion object
}
