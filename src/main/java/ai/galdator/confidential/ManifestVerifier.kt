package ai.galdator.confidential

import kotlin.Pair

/**
 * Manifest pairs go unaltered to the shared service.
 */
object ManifestVerification { suspend fun verify(manifests: List<Pair<String, String>>): ManifestProvenance = ProvenanceService.default.verifyManifests(manifests) }
