package ai.galdator.providers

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
        else -> null
    }
