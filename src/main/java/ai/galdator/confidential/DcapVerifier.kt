package ai.galdator.confidential

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext

/**
 * Client-side DCAP quote verification: fetches the PCS collateral through [CollateralProvider] and
 * hands quote + collateral to the native [DcapQvlEngine], which returns the verified Quote payload.
 *
 * A verification outcome is returned as a [DcapVerification], never thrown to the caller; a
 * cancellation still propagates. Failures are written to [log].
 *
 * [engine] is injectable so unit tests can substitute a fixed result.
 */
class DcapVerifier(
    private val collateral: CollateralProvider,
    private val engine: DcapQvlEngine = AndroidDcapQvl,
    /** Debug-log sink. Defaults to a no-op. */
    private val log: (String) -> Unit = {},
) {

    /**
     * Verify [quoteHex] against PCS collateral at [nowSecs]. Never throws for a verification
     * outcome; a cancellation still propagates.
     */
    suspend fun verify(quoteHex: String, nowSecs: Long): DcapVerification =
        withContext(VerifyWork.dispatcher) {
            // Accepts hex with or without a "0x" prefix. An undecodable quote fails before any
            // collateral fetch.
            val quote = hexToBytesOrNull(quoteHex.removePrefix("0x"))
                ?: return@withContext DcapVerification.Failed("quote hex undecodable")

            // A collateral fetch failure is classified separately from a verification failure.
            val collateralJson = try {
                collateral.collateralJson(quote)
            } catch (e: CancellationException) {
                // CancellationException is an Exception, so it must be caught first. Otherwise the
                // generic catch would turn a cancel into Unchecked or Failed.
                throw e // keep structured cancellation
            } catch (e: Exception) {
                log("[dcap] collateral unavailable: $e")
                return@withContext collateralUnavailable(e)
            }

            try {
                val verified = engine.verify(quote, collateralJson, nowSecs)
                // Logs the raw status string, before fromRaw maps it.
                log("[dcap] verified — tcb=${verified.status}")
                DcapVerification.Verified(
                    DcapTcbStatus.fromRaw(verified.status),
                    verified.mrConfigIdHex,
                    verified.reportDataHex,
                )
            } catch (e: CancellationException) {
                // Rethrown for the same reason as above, so a cancel during the engine call is not
                // reported as a failed quote.
                throw e
            } catch (e: Exception) {
                // Any engine throw is a failure of the evidence itself.
                log("[dcap] verification failed: $e")
                // Falls back to toString() when the exception has no message.
                DcapVerification.Failed(e.message ?: e.toString())
            }
        }

    companion object {
        // Only these statuses on a quote-fields request fail closed; any other status, or any
        // status on another request, is reported as "could not check".
        private val QUOTE_FIELDS_NONRETRYABLE_STATUSES = setOf(404, 400, 422)

        /**
         * Matched by path suffix, so only calls whose path ends in "/tcb" or "/pckcrl" can fail
         * closed on 404, 400 or 422.
         */
        private fun isQuoteFieldsRequest(call: String): Boolean =
            call.endsWith("/tcb") || call.endsWith("/pckcrl")

        /**
         * Classify a collateral-provider failure: a failure that means the check could not be done
         * becomes [DcapVerification.Unchecked], anything else [DcapVerification.Failed].
         */
        fun collateralUnavailable(e: Exception): DcapVerification {
            val detail = "collateral: ${e.message ?: e}"
            // For example, a 404 on ".../tcb" gives Failed, a 404 on another path gives Unchecked,
            // and a 500 on ".../tcb" gives Unchecked.
            return if (couldntCheck(e)) {
                DcapVerification.Unchecked(detail)
            } else {
                DcapVerification.Failed(detail)
            }
        }

        /** True for an I/O failure, a missing header, a malformed response, or an HTTP failure
         *  other than a non-retryable status on a quote-fields request. */
        internal fun couldntCheck(e: Exception): Boolean = when (e) {
            is IOException -> true
            is CollateralHttpException ->
                e.status !in QUOTE_FIELDS_NONRETRYABLE_STATUSES || !isQuoteFieldsRequest(e.path)
            is CollateralException.MissingHeader -> true
            is CollateralException.MalformedResponse -> true
            else -> false
        }
    }
}
