package ai.galdator.confidential

import com.daldevel.dcapqvl.Report
import com.daldevel.dcapqvl.verify as dcapVerify

/**
 * dcap-qvl verification for Android routes, backed by the UniFFI bindings in
 * package com.daldevel.dcapqvl.
 *
 * Td10 and Td15 reports yield their MRCONFIGID and report data; SGX reports have no
 * MRCONFIGID, so an empty string is returned for it.
 */
object AndroidDcapQvl : DcapQvlEngine {

    override fun verify(rawQuote: ByteArray, collateralJson: ByteArray, nowSecs: Long): DcapVerifiedQuote {
        // toULong reinterprets the bits, so a negative nowSecs becomes a huge timestamp rather
        // than failing.
        val r = dcapVerify(rawQuote, collateralJson, nowSecs.toULong())
        // Td15 nests its fields under base; used as a value, this when must cover every Report
        // variant.
        val (mrConfig, reportData) = when (val rpt = r.report) {
            is Report.Td10 ->
                rpt.report.mrConfigId.toHex() to rpt.report.reportData.toHex()
            is Report.Td15 ->
                rpt.report.base.mrConfigId.toHex() to rpt.report.base.reportData.toHex()
            is Report.Sgx ->
                "" to rpt.report.reportData.toHex()
        }
        return DcapVerifiedQuote(
            status = r.status,
            mrConfigIdHex = mrConfig,
            reportDataHex = reportData,
        )
    }
}
