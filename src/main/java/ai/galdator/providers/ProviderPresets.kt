package ai.galdator.providers

import java.net.URI

/** Static, code-only knowledge about the known presets. */
object ProviderPresets {

    /** Where each preset's API keys are minted. */
    private val signupURLs: Map<String, String> = mapOf(
        Provider.nearAI.id to "https://cloud.near.ai/signin",
        Provider.braveAnswers.id to "https://api-dashboard.search.brave.com/app/keys",
        Provider.grok.id to "https://console.x.ai/",
        Provider.fireworks.id to "https://fireworks.ai/api-keys",
        Provider.openRouter.id to "https://openrouter.ai/settings/keys",
        Provider.nvidia.id to "https://build.nvidia.com/settings/api-keys",
    )

    /** One-line "what it's good at" per preset. */
    private val descriptions: Map<String, String> = mapOf(
        Provider.nearAI.id to
            "open models running inside attested secure enclaves. " +
                "for its attested models, your chats are sealed to the model's enclave key, and galdator checks the proof on the device.",
        Provider.braveAnswers.id to
            "single answers grounded in live web search, with citations. has a different key than brave llm grounding api.",
        Provider.grok.id to
            "xai's models, with a 2m token context window, reasoning modes, and live web and x knowledge.",
        Provider.fireworks.id to
            "fast, low-cost inference for open models. large catalog — kimi, deepseek, qwen, glm, and more.",
        Provider.openRouter.id to
            "one key for every vendor's models — claude, gpt, gemini, deepseek and hundreds more, each with its price and context window.",
        Provider.nvidia.id to
            "nvidia's hosted catalog — nemotron, kimi, deepseek, gemma and more. free, rate limited to 40 requests per minute.",
    )

    /** Cloud-preset hosts that require a key to list models. */
    val modelListRequiresKeyHosts: Set<String> = setOf(
        "api.x.ai",
        "api.fireworks.ai",
    )

    /** Per-preset rule for picking the default model, keyed on preset id. */
    val defaultModelRules: Map<String, ModelDefaultRule> = mapOf(
        Provider.nearAI.id to ModelDefaultRule.MostExpensive(true),
        Provider.grok.id to ModelDefaultRule.First,
        Provider.fireworks.id to ModelDefaultRule.StrongestOpenWeight,
        Provider.braveAnswers.id to ModelDefaultRule.Fixed("brave"),
        Provider.openRouter.id to ModelDefaultRule.StrongestOpenWeight,
        Provider.nvidia.id to ModelDefaultRule.StrongestOpenWeight,
    )

    /**
     * Null for ids with no entry.
     */
    fun signupURL(presetID: String): String? = signupURLs[presetID]

    fun description(presetID: String): String? = descriptions[presetID]

    /** The preset whose endpoint matches @p endpoint (case-insensitive, trimmed), or null. */
    fun matching(endpoint: String): Provider? {
        // Only the input is trimmed; stored endpoints must match exactly apart from case, so a
        // trailing-slash difference misses.
        val needle = endpoint.trim().lowercase()
        return Provider.presets.firstOrNull { it.endpoint.lowercase() == needle }
    }

    /**
     * Keeps the last two labels: "cloud-api.near.ai" → "near.ai", "api.x.ai" → "x.ai"; hosts of
     * two or fewer labels pass through.
     */
    private fun vendorDomain(host: String): String {
        val parts = host.split('.')
        return if (parts.size > 2) parts.takeLast(2).joinToString(".") else host
    }

    /**
     * Pick a vendor console URL and display name for a "Manage keys" recovery path.
     *
     * Priority: Brave grounding errors map to Brave Answers; then a vendor-domain
     * match on the error host; then the active provider; then a case-insensitive
     * preset-name substring in the source label. No match → null.
     */
    fun consoleRecovery(
        isBraveGrounding: Boolean,
        errorHost: String?,
        sourceLabel: String?,
        activeProvider: Provider?
    ): Pair<String, String>? {
        // Brave grounding never falls through: without a Brave Answers console URL the result is
        // null.
        if (isBraveGrounding) {
            val url = Provider.braveAnswers.consoleURL
            return url?.let { it to Provider.braveAnswers.name }
        }
        errorHost?.lowercase()?.let { host ->
            for (preset in Provider.presets) {
                // Presets whose endpoint fails to parse or has no host are skipped.
                val presetHost = runCatching { URI(preset.endpoint).host }.getOrNull()?.lowercase() ?: continue
                // Hosts match on the shared last two labels, so any subdomain of the vendor
                // counts.
                if (vendorDomain(host) == vendorDomain(presetHost)) {
                    // A match without a console URL keeps scanning later presets.
                    preset.consoleURL?.let { return it to preset.name }
                }
            }
        }
        // The active provider uses its console display name, not its raw name.
        activeProvider?.consoleURL?.let {
            return it to activeProvider.consoleDisplayName
        }
        // Presets are tried in list order; the first whose lowercased name appears in the label
        // wins.
        sourceLabel?.lowercase()?.let { label ->
            Provider.presets.firstOrNull { label.contains(it.name.lowercase()) }?.let { preset ->
                preset.consoleURL?.let { return it to preset.name }
            }
        }
        return null
    }
}

/**
 * Looked up by this provider's own id only; [consoleURL] is the one that also tries the matching
 * preset.
 */
val Provider.signupURL: String? get() = ProviderPresets.signupURL(id)

val Provider.presetDescription: String? get() = ProviderPresets.description(id)

/** The default picked for this provider: an exact rule, or the one of its matching preset. */
val Provider.defaultModelRule: ModelDefaultRule? get() = ProviderPresets.defaultModelRules[id]
    ?: matchingPreset?.let { ProviderPresets.defaultModelRules[it.id] }

/** The page galdator sends the user to ready a key. The preset's signup page beats the provider's own. */
val Provider.consoleURL: String? get() = matchingPreset?.signupURL ?: signupURL

/** What the provider calls their console: the preset name beats the generic row name. */
val Provider.consoleDisplayName: String get() = matchingPreset?.name ?: name

/**
 * Whether to omit the app's system prompt for this provider: when its own
 * `omitSystemPrompt` is set, or when its matching preset omits it.
 */
val Provider.effectiveOmitSystemPrompt: Boolean get() = omitSystemPrompt || matchingPreset?.omitSystemPrompt == true

/**
 * The endpoint for a key check, chosen by the matching preset's id, else the provider's own id.
 */
val Provider.keyValidationEndpoint: ProviderKeyValidator.Endpoint?
    get() = when ((matchingPreset?.id ?: id)) {
        // The preset id is tried first, so a provider whose matching preset is Brave Answers gets
        // this check whatever its own id.
        Provider.braveAnswers.id -> ProviderKeyValidator.Endpoint.BRAVE_SEARCH
        Provider.openRouter.id -> ProviderKeyValidator.Endpoint.OPEN_ROUTER
        Provider.nearAI.id -> ProviderKeyValidator.Endpoint.NEAR_AI
        else -> null
    }
