package ai.galdator.providers

import java.net.URI
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * galdator's multi-provider model. A [Provider] is anything galdator can send a conversation
 * to: one of the built-in presets, a bring-your-own OpenAI-compatible endpoint, or a local
 * on-device model. The presets are near.ai, Grok, Fireworks, OpenRouter, NVIDIA and Brave.
 */
@Serializable
data class Provider(
    val id: String,
    val name: String,
    val endpoint: String,
    val model: String,
    val authHeaderName: String? = null,
    val requiresAPIKey: Boolean = true,
    val supportsModelBrowsing: Boolean = false,
    val maxMessages: Int? = null,
    val hasBuiltInGrounding: Boolean = false,
    val omitSystemPrompt: Boolean = false,
    val extraParams: Map<String, String> = emptyMap(),
    /** Non-null marks a local on-device provider; value is its LocalModel id. */
    val localModelID: String? = null,
    /** The model(s) the user has equipped on this endpoint (switchable in one click). */
    val equippedModels: List<String>? = null,
    val modelCapabilities: ModelCapabilities? = null,
) {
    /** The normalized endpoint used to match a provider against a preset. */
    val presetMatchKey: String get() = presetMatchKey(endpoint)

    /**
     * API model ids equipped on this provider — switchable in one click. Always contains [model]:
     * an explicit equipped list leads with the current model if it isn't in it; otherwise the
     * current model is the sole equipped entry (empty when blank).
     */
    val equipped: List<String>
        get() {
            val e = equippedModels
            if (e != null && e.isNotEmpty()) return if (model in e) e else (if (model.isEmpty()) e else listOf(model) + e)
            return if (model.isEmpty()) emptyList() else listOf(model)
        }

    /** This provider with [modelID] applied; clears [modelCapabilities]. */
    fun withModel(modelID: String): Provider =
        if (modelID == model) this else copy(model = modelID, modelCapabilities = null)

    /** This provider with [modelID] equipped and switched to. */
    fun equipping(modelID: String): Provider {
        val set = equipped.toMutableList()
        if (modelID !in set) set.add(modelID)
        return copy(equippedModels = set).withModel(modelID)
    }

    /** True when another provider targets this same endpoint ("same service, different models"). */
    fun sameEndpoint(asOther: Provider): Boolean = presetMatchKey == asOther.presetMatchKey

    /**
     * The exact URL POSTed to: the endpoint plus "/chat/completions" when it isn't already the full
     * path.
     */
    val chatCompletionsUrl: String
        get() {
            val raw = endpoint.trim().trimEnd('/')
            return if (raw.endsWith("/chat/completions")) raw else "$raw/chat/completions"
        }

    /**
     * The OpenAI-compatible base URL: everything before "/chat/completions"; null when it doesn't
     * parse as a URL with a scheme and a host.
     */
    val openAIBaseUrl: String?
        get() {
            val s = endpoint.trim().removeSuffix("/chat/completions")
            val uri = runCatching { URI(s) }.getOrNull() ?: return null
            if (uri.scheme == null || uri.host == null) return null
            return s
        }

    /** A provider is usable once it has a name, an endpoint and a model — and a parseable URL. */
    val isValid: Boolean
        get() = name.isNotBlank() && endpoint.isNotBlank() && model.isNotBlank() && openAIBaseUrl != null

    /**
     * The base URL that actually serves this turn: for an attested model, the base persisted in
     * [EndpointDirectory] when there is one; otherwise [openAIBaseUrl].
     */
    val inferenceBaseUrl: String?
        get() {
            if (ProviderCapability.ATTESTATION in capabilities) {
                EndpointDirectory.persistedBase(model)?.let { return it }
            }
            return openAIBaseUrl
        }

    /**
     * The direct GPU-node inference URL, when [inferenceBaseUrl] is one distinct from the
     * configured endpoint (null otherwise).
     */
    val directGPUNodeUrl: String?
        get() {
            val base = inferenceBaseUrl ?: return null
            return if (base != openAIBaseUrl) base else null
        }

    val isLocal: Boolean get() = localModelID != null

    /** True when the endpoint resolves to a device/LAN/private-network host. */
    val isSelfHosted: Boolean
        get() {
            val host = openAIHost ?: return false
            return isPrivateHost(host)
        }

    /** The bare host of the endpoint URL, null when unparseable. */
    private val openAIHost: String?
        get() {
            var ep = endpoint
            if (ep.endsWith("/chat/completions")) ep = ep.removeSuffix("/chat/completions")
            if ("://" !in ep) return null
            return hostOf(ep).lowercase().ifEmpty { null }
        }

    /**
     * The lowercase service key for this provider: a matching preset's name, a self-hosted
     * endpoint's friendly host label, otherwise the provider's own name.
     */
    val canonicalName: String
        get() = presets.firstOrNull { it.sameEndpoint(this) }
            ?.name?.lowercase()
            ?: if (isSelfHosted) openAIHost?.let { HostLabel.friendly(it) }?.lowercase() ?: name.lowercase()
            else name.lowercase()

    /** A single-turn service that grounds every answer itself. */
    val isFixedAnswerService: Boolean get() = answersSingleTurnOnly && hasBuiltInGrounding

    /** True when the effective message cap allows at most one message. */
    val answersSingleTurnOnly: Boolean get() = (effectiveMaxMessages ?: Int.MAX_VALUE) <= 1

    /** The message cap: the explicit field wins, else the matching preset's. */
    val effectiveMaxMessages: Int? get() = maxMessages ?: matchingPreset?.maxMessages

    /** The built-in preset on this same endpoint, if any. */
    val matchingPreset: Provider? get() = presets.firstOrNull { it.sameEndpoint(this) }

    /** True when the endpoint's host resolves to near.ai through [EndpointModelCatalog]. */
    val isNearAI: Boolean get() = isNearAIHost(hostOf(endpoint).ifEmpty { null })

    /**
     * False only when the model's capabilities are known and lack tool calling. Unknown capability
     * stays permissive.
     */
    val modelSupportsTools: Boolean
        get() = modelCapabilities?.contains(ModelCapabilities.TOOLS) ?: true

    /** This provider's capabilities.
     *
     *  - ATTESTATION + END_TO_END_ENCRYPTION: near.ai serving for a TEE-owned or not-yet-classified
     *    model.
     *  - BUILT_IN_GROUNDING: the endpoint grounds every answer itself.
     *  - MODEL_BROWSING: the endpoint can list its models. */
    val capabilities: Set<ProviderCapability>
        get() = buildSet {
            if (isNearAI) {
                val conf = NearAIModelCatalog.confidentiality(model)
                if (conf == NearAIModelCatalog.Confidentiality.TEE_OWN ||
                    conf == NearAIModelCatalog.Confidentiality.UNKNOWN) {
                    add(ProviderCapability.ATTESTATION)
                    add(ProviderCapability.END_TO_END_ENCRYPTION)
                }
            }
            if (hasBuiltInGrounding) add(ProviderCapability.BUILT_IN_GROUNDING)
            if (supportsModelBrowsing) add(ProviderCapability.MODEL_BROWSING)
        }

    /** True when [capabilities] carry end-to-end encryption and, on near.ai, the model is
     * classified as TEE-owned. */
    val claimsEndToEndEncryption: Boolean
        get() = ProviderCapability.END_TO_END_ENCRYPTION in capabilities &&
            // Only a TEE-owned near.ai model keeps the claim; an UNKNOWN one drops it here.
            (!isNearAI || NearAIModelCatalog.confidentiality(model) == NearAIModelCatalog.Confidentiality.TEE_OWN)

    companion object {
        // ---- Built-in presets ----
        // A preset serves the whole family of models on one endpoint — same service, different
        // models. Presets keep `requiresAPIKey` true.

        /** near.ai — the one preset whose models can carry attestation. */
        val nearAI = Provider("A0000000-0000-0000-0000-000000000001", "near.ai", "https://cloud-api.near.ai/v1/chat/completions", "", null, true, true)

        /** Grok via x.ai. */
        val grok = Provider("A0000000-0000-0000-0000-000000000002", "Grok", "https://api.x.ai/v1/chat/completions", "grok-4.7", null, true, true)

        val fireworks = Provider("A0000000-0000-0000-0000-000000000003", "Fireworks", "https://api.fireworks.ai/inference/v1/chat/completions",
            "accounts/fireworks/models/kimi-k3", null, true, true)

        val openRouter = Provider("A0000000-0000-0000-0000-000000000004", "OpenRouter", "https://openrouter.ai/api/v1/chat/completions",
            "moonshotai/kimi-k3", null, true, true)

        val nvidia = Provider("A0000000-0000-0000-0000-000000000005", "NVIDIA", "https://integrate.api.nvidia.com/v1/chat/completions",
            "nvidia/nemotron-3.5-lightning-30b-a3b", null, true, true)

        /**
         * Brave Answers — OpenAI-compatible (POST /res/v1/chat/completions) but authenticates with
         * its own header, "X-Subscription-Token", hence authHeaderName. It grounds every answer
         * itself, takes a single message (maxMessages = 1), omits the system prompt and requests
         * citations via `enable_citations`.
         */
        val braveAnswers = Provider("A0000000-0000-0000-0000-000000000006", "Brave Answers", "https://api.search.brave.com/res/v1/chat/completions",
            "brave", "X-Subscription-Token", true, false,
            maxMessages = 1, hasBuiltInGrounding = true, omitSystemPrompt = true,
            extraParams = mapOf("enable_citations" to "true"))

        val presets: List<Provider> = listOf(nearAI, grok, fireworks, openRouter, nvidia, braveAnswers)

        /** Normalizes an endpoint for preset matching: lowercased, no trailing slash, and no trailing
         * "/chat/completions". */
        fun presetMatchKey(endpoint: String): String {
            var key = endpoint.trim().lowercase().trimEnd('/')
            if (key.endsWith("/chat/completions")) key = key.removeSuffix("/chat/completions")
            return key.trimEnd('/')
        }

        /** True when this host is the near.ai family, per [EndpointModelCatalog.Source.resolve]. */
        fun isNearAIHost(host: String?): Boolean =
            EndpointModelCatalog.Source.resolve(host) == EndpointModelCatalog.Source.NEAR_AI

        /** The bare host of a URL-shaped string — scheme stripped, path and port dropped
         * (idempotent on a bare host). */
        fun hostOf(endpoint: String): String = endpoint.substringAfter("://").substringBefore('/').substringBefore(':')

        /** True when [host] is a device, LAN, or tailnet address. Only literal hosts are checked;
         * nothing is resolved. */
        fun isPrivateHost(host: String): Boolean {
            if (host == "localhost" || host == "::1") return true
            if (host.endsWith(".local") || host.endsWith(".ts.net")) return true
            if (host == "10.0.2.2") return true // Android emulator → host loopback
            val parts = host.split('.').mapNotNull { it.toIntOrNull()?.takeIf { n -> n in 0..255 } }
            if (parts.size != 4 || host.split('.').size != 4) return false
            val (a, b) = parts
            return when {
                a == 127 -> true                      // 127.0.0.0/8
                a == 10 -> true                       // 10.0.0.0/8
                a == 192 && b == 168 -> true          // 192.168.0.0/16
                a == 172 && b in 16..31 -> true       // 172.16.0.0/12
                a == 169 && b == 254 -> true          // 169.254.0.0/16
                a == 100 && b in 64..127 -> true      // 100.64.0.0/10 — Tailscale
                else -> false
            }
        }

        /** A Provider for one on-device model, keyed to its LocalModel id. */
        fun local(model: LocalModel) = Provider(
            id = UUID.randomUUID().toString(),
            name = model.displayName,
            endpoint = "on-device",
            model = model.id,
            requiresAPIKey = false,
            supportsModelBrowsing = false,
            localModelID = model.id,
        )
    }
}
