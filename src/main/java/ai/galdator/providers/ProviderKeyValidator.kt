/*
 * Holds the URLs and enums that the validate extension uses to pick a provider endpoint and report
 * the classified HTTP status.
 */
package ai.galdator.providers

object ProviderKeyValidator {

    const val NEAR_AI_MODELS_URL = "https://cloud-api.near.ai/v1/models"
    const val OPEN_ROUTER_AUTH_KEY_URL = "https://openrouter.ai/api/v1/auth/key"

    enum class Endpoint { NEAR_AI, BRAVE_SEARCH, OPEN_ROUTER }

    enum class ValidationResult {
        SUCCESS,
        UNAUTHORIZED,
        PAYMENT_REQUIRED,
        RATE_LIMITED,
        OTHER_FAILURE
    }
}
