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
                        setModelLayerManifest(scoped)
                        // The artifact is dropped when differentVendor flags its served name
                        // against the record's model.
                        setModelArtifact(artifact.takeIf { a -> a != null && !NearAIModelCatalog.differentVendor(a.servedName, record.model) })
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
                setModelLayerVerification(modelLayer)
            }
        }

        val provenance = verifyManifests(toVerify)
        // On cancellation nothing more is written, though finally still settles the run.
        if (!scope.isActive) return

        setModelLayerVerification(modelLayer)
        if (provenance.isInconclusive) {
            warn("[provenance] inconclusive (transient fetch errors only) — keeping this record's last verdict")
            setImageProvenance(previous)
            // Marked unchecked only when there is no earlier verdict to fall back on.
            setProvenanceUnchecked(previous == null)
            return
        }
        // Nothing verified at all is reported as incomplete rather than as all verified.
        setImageProvenance(
            if (provenance is ManifestProvenance.AllVerified && provenance.verified.isEmpty()) {
                ManifestProvenance.Incomplete(emptyList(), emptyList(), provenance.thirdParty)
            } else {
                provenance
            },
        )
    } finally {
        // Identity check, so a run that has been superseded never settles the newer one.
        if (provenanceRun === run) setProvenanceSettled(true)
    }
}
