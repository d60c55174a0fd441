package ai.galdator.chat

import ai.galdator.confidential.TrustSendPolicy

/**
 * The common send-readiness checks run before a chat send: empty prompt, no provider, no model
 * key, a local model still downloading, and the E2EE cloud-send conditions (confirm / blocked).
 */
enum class SendPrep {
    BLOCKED_EMPTY_PROMPT,
    BLOCKED_NO_PROVIDER,
    BLOCKED_NO_KEY,
    BLOCKED_DOWNLOADING,
    CONFIRM_E2EE,
    BLOCKED_E2EE,
    READY;

    companion object {

        /** The empty-prompt predicate, exposed so callers surface the right copy on BLOCKED_EMPTY_PROMPT. */
        fun isPromptEmpty(prompt: String): Boolean = prompt.isBlank()

        /** Runs the checks in order and returns the first blocking outcome, or the trust outcome. */
        fun prepare(
            prompt: String,
            hasProvider: Boolean,
            isDownloading: Boolean,
            trust: TrustSendPolicy,
            requirePrompt: Boolean = true,
            hasKey: Boolean = true,
        ): SendPrep {
            // The order decides which reason the user sees. Trust is checked only after every
            // local check passes, so BLOCKED_E2EE never hides a missing key. isBlank makes a
            // whitespace-only prompt count as empty. With requirePrompt false, an empty prompt can
            // still reach READY.
            if (requirePrompt && isPromptEmpty(prompt)) return BLOCKED_EMPTY_PROMPT
            if (!hasProvider) return BLOCKED_NO_PROVIDER
            if (!hasKey) return BLOCKED_NO_KEY
            if (isDownloading) return BLOCKED_DOWNLOADING
            return when (trust) {
                TrustSendPolicy.ALLOW -> READY
                TrustSendPolicy.CONFIRM -> CONFIRM_E2EE
                TrustSendPolicy.BLOCK -> BLOCKED_E2EE
            }
        }
    }
}
