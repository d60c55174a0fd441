/*
 * Runs DCAP verification over the Intel quotes an attestation record holds: the gateway, model,
 * GPU and compose-manager quotes, plus each listed enclave's own quote and the compose-manager
 * quote embedded in its report. verify moves the work onto VerifyWork.dispatcher and calls
 * verifyHere, which sends each quote through verifyQuote. verifyQuote runs QuoteChecks, then the
 * shared DcapVerifier, then the report_data and measurement cross-checks. One map per call caches
 * verifier answers by quote hex.
 */
package ai.galdator.confidential

import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class DcapService(
    collateral: CollateralProvider,
    engine: DcapQvlEngine = AndroidDcapQvl,
    private val log: (String) -> Unit = {},
) {
    private val verifier = DcapVerifier(collateral, engine, log)

    /** Verify the current attestation record. */
    suspend fun verify(
        record: AttestationRecord,
        nowSecs: Long? = null,
    ): RecordDcapVerification = withContext(VerifyWork.dispatcher) {
        verifyHere(record, nowSecs)
    }

    private suspend fun verifyHere(
        record: AttestationRecord,
        nowSecs: Long? = null,
    ): RecordDcapVerification {
        // Without an explicit time, the record's fetchedAt is used, so a stored record is judged
        // as of when it was fetched rather than now.
        val at = nowSecs ?: record.fetchedAt.epochSecond

        // Identical quote bytes need not be validated twice.
        val answers = HashMap<String, DcapVerification>()

        // Each listed enclave's own quote, numbered from 1.
        val listed = ArrayList<DcapVerification>()
        var index = 0
        for (enclave in record.modelCandidates?.enclaves ?: emptyList()) {
            // The index is incremented before use, so the first enclave is "listed 1", matching
            // the i + 1 labels of listedManagers.
            index++
            val quoteHex = enclave.quoteHex
            if (!quoteHex.isNullOrEmpty()) {
                // If the local parser throws, this is null, which only drops the measurement
                // cross-check; the quote is still verified.
                val parsed = runCatching { TdxQuoteVerifier.verify(quoteHex) }.getOrNull()
                listed.add(
                    verifyQuote(answers, quoteHex, "listed $index", parsed, at, enclave.advertisedReportData)
                        ?: DcapVerification.Failed("listed enclave carries no quote"),
                )
            } else {
                listed.add(DcapVerification.Failed("listed enclave carries no quote"))
            }
        }

        // The compose-manager quote embedded in each listed enclave's report.
        val listedManagers = (record.modelCandidates?.enclaves ?: emptyList()).mapIndexed { i, enclave ->
            val attestation = enclave.report?.get("compose_manager_attestation") as? JsonObject
            // A missing, non-object or non-string value gives a null quote, so verifyQuote returns
            // null and listedManagers keeps one entry per enclave, with null where there is no
            // quote.
            val quote = (attestation?.get("quote") as? JsonPrimitive)?.takeIf { it.isString }?.content
            verifyQuote(answers, quote, "listed ${i + 1} compose-manager", null, at)
        }

        val gateway = verifyQuote(
            answers, record.intelQuote, "gateway",
            record.quoteVerification, at, record.gatewayAdvertisedReportData,
        )
        val model = verifyQuote(
            answers, record.modelIntelQuote, "model",
            record.modelQuoteVerification, at, record.modelAdvertisedReportData,
        )
        val gpu = verifyQuote(
            answers, record.gpuIntelQuote, "gpu",
            record.gpuQuoteVerification, at, record.gpuAdvertisedReportData,
        )
        // There is no parser result or advertised report_data here, so only QuoteChecks and the
        // verifier apply.
        val composeManager = verifyQuote(answers, record.managerQuote, "compose-manager", null, at)
        return RecordDcapVerification(gateway, model, gpu, composeManager, listed, listedManagers)
    }

    private suspend fun verifyQuote(
        answers: MutableMap<String, DcapVerification>,
        quoteHex: String?,
        label: String,
        crossCheck: TdxVerificationResult?,
        nowSecs: Long,
        advertised: String? = null,
    ): DcapVerification? {
        if (quoteHex.isNullOrEmpty()) return null
        QuoteChecks.failure(quoteHex, advertised)?.let { reason ->
            log("[dcap] $label quote failed galdator's own check: $reason")
            return DcapVerification.Failed(reason)
        }

        // Only the verifier's answer is cached; the advertised and measurement checks below rerun
        // for every caller, since their inputs differ per label.
        val outcome = answers.getOrPut(quoteHex) { verifier.verify(quoteHex, nowSecs) }

        val verified = outcome as? DcapVerification.Verified
        if (verified == null) {
            log("[dcap] $label quote failed: $outcome")
            return outcome
        }
        if (!QuoteChecks.advertisedMatches(advertised, verified.reportDataHex)) {
            log("[dcap] $label advertised report_data is not the verified quote's")
            return DcapVerification.Failed("measurement cross-check mismatch between verifiers")
        }

        val expected = crossCheck?.measurements
        // Runs only when the parser produced measurements; mr_config_id and report_data must both
        // agree, with the verifier's hex lowercased first.
        if (expected != null &&
            (expected.mrConfigId.toHex() != verified.mrConfigIdHex.lowercase() ||
                expected.reportData.toHex() != verified.reportDataHex.lowercase())
        ) {
            log("[dcap] $label CROSS-CHECK MISMATCH — parser and dcap-qvl disagree on measurements")
            return DcapVerification.Failed("measurement cross-check mismatch between verifiers")
        }

        log("[dcap] $label quote verified — tcb=${verified.tcbStatus.rawValue}")
        return outcome
    }
}
