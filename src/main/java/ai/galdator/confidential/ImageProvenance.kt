package ai.galdator.confidential

import ai.galdator.providers.NearAIModelCatalog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Image provenance for [record]: when the record pins a model compose (path, commit and file hash) and
 * the session can fetch the model layer manifest, that manifest is fetched and checked first; a verified
 * one is scoped to the record's model and added to the manifests as "model". All manifests are then
 * handed to [verifyManifests].
 *
 * Session state is only written while [scope] is still active. An inconclusive result keeps [previous].
 * Whatever happens, the session is marked settled if [run] is still its current provenance run.
 */
internal suspend fun ConfidentialSession.verifyImageProvenance(
    scope: CoroutineScope,
    manifests: List<Pair<String, String>>,
    record: AttestationRecord,
    previous: ManifestProvenance?,
    run: Any?,
    verifyManifests: suspend (List<Pair<String, String>>) -> ManifestProvenance,
) {
    var modelLayer: ModelLayerVerification? = null
    try {
        // Copied so that adding the model manifest never changes the caller's list.
        val toVerify = ArrayList(manifests)
        val composePath = record.modelComposePath
        val composeCommit = record.modelComposeCommit
        val fileHash = record.modelFileHash
        val fetch = services.fetchModelLayerManifest
        // If any pin or the fetcher is missing, the model layer is skipped and modelLayer stays
        // null.
        if (composePath != null && composeCommit != null && fileHash != null && fetch != null) {
            val verification = fetch(composePath, composeCommit, fileHash)
            when (verification) {
                is ModelLayerFetch.Verified -> {
                    modelLayer = ModelLayerVerification.VERIFIED
                    val scoped = services.scopeManifest(verification.yaml, record.model)
                    val artifact = services.parseArtifact(scoped, record.model)
                    toVerify.add("model" to scoped)
                    if (scope.isActive) {
                        modelLayerManifest = scoped
                        // The artifact is dropped when differentVendor flags its served name
                        // against the record's model.
                        modelArtifact = artifact.takeIf { a -> a != null && !NearAIModelCatalog.differentVendor(a.servedName, record.model) }
                    }
                }
                is ModelLayerFetch.HashMismatch -> {
                    // No "model" manifest is added on a mismatch, so only the other manifests get
                    // verified.
                    modelLayer = ModelLayerVerification.HASH_MISMATCH
                    warn(
                        "[provenance] INTEGRITY BREAK — inner compose hash mismatch " +
                            "(pinned ${verification.expected}, got ${verification.got}) — degrading fail-closed",
                    )
                }
                ModelLayerFetch.FetchFailed -> {
                    modelLayer = ModelLayerVerification.FETCH_FAILED
                }
            }
            // Published before verifyManifests runs, then written again once it returns.
            if (scope.isActive) {
                modelLayerVerification = modelLayer
            }
        }

        val provenance = verifyManifests(toVerify)
        // On cancellation nothing more is written, though finally still settles the run.
        if (!scope.isActive) return

        modelLayerVerification = modelLayer
        if (provenance.isInconclusive) {
            warn("[provenance] inconclusive (transient fetch errors only) — keeping this record's last verdict")
            imageProvenance = previous
            // Marked unchecked only when there is no earlier verdict to fall back on.
            provenanceUnchecked = previous == null
            return
        }
        // Nothing verified at all is reported as incomplete rather than as all verified.
        imageProvenance =
            if (provenance is ManifestProvenance.AllVerified && provenance.verified.isEmpty()) {
                ManifestProvenance.Incomplete(emptyList(), emptyList(), provenance.thirdParty)
            } else {
                provenance
            }
    } finally {
        // Identity check, so a run that has been superseded never settles the newer one.
        if (provenanceRun === run) provenanceSettled = true
    }
}

/**
 * Outcome of verifying one running image against its Sigstore attestation.
 * Callers gate their verified UI on [Verified].
 */
sealed interface ImageProvenance {
    /// `Verified` carries the details a debug sheet wants to surface; the
    /// caller has nothing else to do but gate UI on `isVerified`.
    data class Verified(
        /// Trusted source repository.
        val repositoryURL: String,
        /// Identity of the workflow that signed the attestation.
        val workflowIdentity: String,
        /// Source ref at sign time (commit or tag).
        val sourceRef: String?,
        /// Source commit at sign time.
        val sourceCommit: String?,
        val transparencyLogChecked: Boolean,
    ) : ImageProvenance

    /**
     * Every failure carries exactly one Reason, and failureReason is non-null exactly for this
     * case.
     */
    data class Unverified(val reason: Reason) : ImageProvenance

    /// Which upstream couldn't be reached when [Reason.FetchTransient]
    /// fires.
    enum class TransientSource { GITHUB, DOCKER_HUB }

    /**
     * Reason is sealed, so the `when` in failureReason must name every case; adding a Reason won't
     * compile until it also gets a summary.
     */
    sealed interface Reason {
        /// No published attestation was found for this digest.
        data class FetchFailed(val detail: String) : Reason

        /// The fetch failed for a likely temporary cause (rate-limited or
        /// offline).
        data class FetchTransient(
            val detail: String,
            val from: TransientSource = TransientSource.GITHUB,
        ) : Reason

        /// The signature didn't verify.
        data object SignatureInvalid : Reason

        /// Cert chain didn't anchor at Sigstore.
        data class CertificateChainInvalid(val detail: String) : Reason

        /// Signing identity wasn't in the trusted org.
        data class IdentityNotTrusted(val got: String) : Reason

        /// Signing identity was in the trusted org but not this image's
        /// build.
        data class IdentityNotThisBuild(val got: String) : Reason

        /// The signed digest didn't match the running image.
        data class DigestMismatch(val expected: String, val got: String) : Reason

        /// The attestation bundle was malformed.
        data class MalformedBundle(val detail: String) : Reason
    }

    /**
     * True only for Verified; every Unverified is false whatever its reason, transient fetch
     * failures included.
     */
    val isVerified: Boolean get() = this is Verified

    /// Short, user-facing summary of why verification failed. `null` when
    /// verified.
    val failureReason: String?
        get() = when (this) {
            is Verified -> null
            is Unverified -> when (val r = reason) {
                is Reason.FetchFailed -> "no published attestation (GitHub 404)"
                is Reason.FetchTransient ->
                    when (r.from) {
                        // `from` defaults to GITHUB, so a FetchTransient built without a source
                        // always yields this message.
                        TransientSource.GITHUB -> "couldn’t reach GitHub (rate-limited or offline)"
                        TransientSource.DOCKER_HUB -> "couldn’t reach Docker Hub (rate-limited or offline)"
                    }
                is Reason.SignatureInvalid -> "signature didn’t verify"
                is Reason.CertificateChainInvalid -> "certificate didn’t chain to Sigstore’s roots"
                is Reason.IdentityNotTrusted -> "signed by an identity outside near.ai’s org"
                is Reason.IdentityNotThisBuild -> "signed inside near.ai, but not by this image’s build"
                is Reason.DigestMismatch -> "signed digest doesn’t match the running image"
                is Reason.MalformedBundle -> "attestation bundle was malformed"
            }
        }
}
