package ai.galdator.confidential

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Carries out the TLS check for [session]. Resolves the provider's direct base URL (the explicit [resolvedDirectBase], or
 * [SessionServices.directBase] for [model]) and runs [service] against it; the attestation lands on [session]. With no direct base the
 * check is recorded as not performed. A verifier that throws yields an inconclusive result; cancellation is passed on. Cooperatively
 * cancellable.
 */
internal suspend fun CoroutineScope.verifyTls(
    session: ConfidentialSession, resolvedDirectBase: String?, model: String, service: suspend (String) -> TlsAttestation,
) {
    // An explicit resolvedDirectBase takes precedence; the model lookup runs only when it is null.
    val direct: String? = resolvedDirectBase ?: session.services.directBase.invoke(model)
    if (!isActive) return
    if (direct == null) { session.tlsAttestation = TlsAttestation.NotPerformed; return }
    val tls: TlsAttestation = try {
        service(direct)
    } catch (e: CancellationException) {
        // Rethrown before the generic catch, because CancellationException is itself an Exception
        // and would otherwise be recorded as an inconclusive result.
        throw e
    } catch (e: Exception) {
        session.warn("[tls] verifier threw: $e")
        TlsAttestation.Inconclusive("this check failed inside galdator, so it proves nothing.")
    }
    // A scope cancelled while the verifier ran leaves the session's attestation untouched.
    if (!isActive) return
    session.tlsAttestation = tls
    if (tls is TlsAttestation.Failed) session.warn("[tls] failed — ${tls.reason}")
    if (tls is TlsAttestation.Inconclusive) session.warn("[tls] inconclusive — ${tls.reason}")
}
