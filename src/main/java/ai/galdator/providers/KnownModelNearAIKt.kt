package ai.galdator.providers

// Model ids treated as attested third-party models on NEAR AI.
public val KnownModel.Companion.nearAIAttestedThirdPartyIDs: Set<String>
    get() = NEAR_AI_ATTESTED_THIRD_PARTY_IDS

/**
 * This set is built once, when the file is initialised. The extension getter returns this same
 * read-only instance on every access, keeping insertion order.
 */
private val NEAR_AI_ATTESTED_THIRD_PARTY_IDS: Set<String> = setOf(
    "deepseek/deepseek-v3.2",
    "minimax/minimax-m2.5",
    "moonshotai/kimi-k2.5",
    "moonshotai/kimi-k2.6",
    "moonshotai/kimi-k3",
    "qwen/qwen3-32b",
    "qwen/qwen3.5-397b-a17b",
    "z-ai/glm-5",
    "z-ai/glm-5.3",
)

/**
 * Catalogue entry for the model behind the Brave Answers provider, built
 * locally.
 */
public val KnownModel.Companion.braveAnswersModel: KnownModel
    get() = KnownModel(
        id = Provider.braveAnswers.model,
        displayName = "Brave Answers",
        vendor = "Brave",
        price = "",
        summary = "Single answers grounded in live web search, with citations. Billed per request plus per token \u2014 $4 per 1,000 requests and $5 per 1M input/output tokens \u2014 so it does not price like a model.",
        features = listOf("grounding", "citations"),
        modelPageURL = "https://api-dashboard.search.brave.com/documentation/services/answers",
    )
