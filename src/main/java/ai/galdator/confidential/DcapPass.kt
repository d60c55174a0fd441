/*
 * Runs the DCAP verifier on one attestation record, stores the result on the session and then
 * starts compose-file verification. A verifier exception other than cancellation is logged and
 * replaced by the session's couldntCheckEveryQuote result. An inactive scope returns before the
 * session is touched.
 */
package ai.galdator.confidential

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal class DcapPass(
    private val service: suspend (AttestationRecord) -> RecordDcapVerification,
    private val record: AttestationRecord,
    private val session: ConfidentialSession,
) {

    suspend fun run(scope: CoroutineScope) {
        val verification = try {
            service(record)
        } catch (e: CancellationException) {
            // Rethrown so that cancellation propagates instead of being logged as a verifier
            // fault.
            throw e
        } catch (e: Exception) {
            session.warn("[dcap] verifier threw: $e")
            session.couldntCheckEveryQuote(record)
        }
        if (!scope.isActive) return
        // Cleared in finally, even if verifyComposeFiles throws.
        session.composeFilesStarting = true
        try {
            session.dcapVerification = verification
            if (verification.hasHardFailure) {
                session.warn("[dcap] hard failure \u2014 degrading session")
            }
            session.verifyComposeFiles()
        } finally {
            session.composeFilesStarting = false
        }
        // Not reached after cancellation or a throw.
        session.touch()
    }

}
