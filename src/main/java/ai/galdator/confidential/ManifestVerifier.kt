package ai.galdator.confidential

import kotlin.Pair

/**
 * Manifest pairs go unaltered to the shared service; a null result passes through.
 */
private class ManifestVerifier { suspend operator fun invoke(manifests: List<Pair<String, String>>): ManifestProvenance? = ProvenanceService.default.verifyManifests(manifests) }
