package ai.galdator.confidential

/** Minimal HTTP seam for provenance checks: a GET and a HEAD, which defaults to a GET. */
interface ProvenanceHttp {
    suspend fun get(url: String, headers: Map<String, String>): ProvenanceResponse
    /**
     * Implementations without a HEAD fall back to a GET, which also fetches the body.
     */
    suspend fun head(url: String, headers: Map<String, String>): ProvenanceResponse = get(url, headers)
}
