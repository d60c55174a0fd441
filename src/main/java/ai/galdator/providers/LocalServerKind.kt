package ai.galdator.providers

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Kind of local model server found at a base URL. */
enum class LocalServerKind {
    OLLAMA,
    LM_STUDIO,
    UNKNOWN;

    /**
     * UNKNOWN has no stored kind, so callers get null rather than a default.
     */
    val stored: ServerKind?
        get() = when (this) {
            OLLAMA -> ServerKind.OLLAMA
            LM_STUDIO -> ServerKind.LM_STUDIO
            UNKNOWN -> null
        }

    val displayName: String?
        get() = when (this) {
            OLLAMA -> "ollama"
            LM_STUDIO -> "lm studio"
            UNKNOWN -> null
        }

    companion object {
        /**
         * Cross-provider identification probe: run both the Ollama and
         * LM Studio fingerprints **concurrently**. A probe that fails counts
         * as a miss; Ollama wins when both match.
         */
        suspend fun detect(baseUrl: String): LocalServerKind = coroutineScope {
            val ollama = async {
                runCatching { OllamaAdapter.isOllama(baseUrl) }.getOrDefault(false)
            }
            val lmStudio = async {
                runCatching { LMStudioAdapter.isLMStudio(baseUrl) }.getOrDefault(false)
            }
            when {
                // Ollama is checked first so it wins a double match; coroutineScope still waits
                // for both probes, so detect returns only after the slower one finishes.
                ollama.await() -> OLLAMA
                lmStudio.await() -> LM_STUDIO
                else -> UNKNOWN
            }
        }
    }
}
