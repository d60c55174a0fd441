/*
 * Holds a verification result: status, advisory IDs, report, ppid bytes and two statuses with
 * advisories.
 */
package com.daldevel.dcapqvl

data class VerifiedReport(
    var status: String,
    var advisoryIds: List<String>,
    var report: Report,
    var ppid: ByteArray,
    var qeStatus: TcbStatusWithAdvisory,
    var platformStatus: TcbStatusWithAdvisory
) {
    /**
     * The empty companion lets companion extension functions be declared on VerifiedReport.
     */
    companion object {}
}
