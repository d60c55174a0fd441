package ai.galdator.confidential

/** A failed image: which ref, and why we won't trust it. */
data class ProvenanceFailure(val ref: ImageRef, val reason: ImageProvenance)
