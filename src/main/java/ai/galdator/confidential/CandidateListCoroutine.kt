/*
 * Binds a base URL, model, API key and HTTP function so that AttestationService.fetchCandidateList
 * can be run later with no arguments.
 */
package ai.galdator.confidential

/**
 * 在协程中调用 AttestationService.fetchCandidateList。
 */
internal class CandidateListCoroutine(
    private val baseUrl: String,
    private val model: String,
    private val apiKey: String,
    private val http: suspend (String, Map<String, String>) -> Pair<Int, ByteArray>,
) {
    suspend operator fun invoke(): Pair<ByteArray, String>? =
        AttestationService.fetchCandidateList(baseUrl, model, apiKey, http)
}
