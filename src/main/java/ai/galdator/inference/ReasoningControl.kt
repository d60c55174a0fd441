package ai.galdator.inference

import ai.galdator.providers.LocalServerKind
import ai.galdator.providers.Provider
import ai.galdator.providers.ProviderCapability
import java.net.URI
import java.util.concurrent.ConcurrentHashMap

/**
 * How a provider lets us shape its thinking.
 *
 * - **[Effort]** — a reasoning-effort knob, optionally with a token cap.
 * - **[OpenRouter]** — OpenRouter's unified `reasoning` object, used only for models that declare
 *   `reasoning` among their parameters.
 * - **[ThinkingSwitch]** — a thinking on/off switch.
 * - **[None]** — no lever; used for providers with built-in grounding and any unknown host.
 * - **[OnDevice]** — a local model.
 */
sealed interface ReasoningControl {

    /** How many reasoning tokens we allow per turn; null = cap nothing. */
    data class Effort(val cap: Int?) : ReasoningControl

    /** OpenRouter's unified `reasoning` switch. */
    data object OpenRouter : ReasoningControl

    /** A thinking on/off switch. */
    data object ThinkingSwitch : ReasoningControl

    /** No lever. */
    data object None : ReasoningControl

    /** An on-device (local) model. */
    data object OnDevice : ReasoningControl

    companion object {
        /** The control noted per provider, keyed by endpoint and model. */
        private val known = ConcurrentHashMap<String, ReasoningControl>()

        fun note(control: ReasoningControl, provider: Provider) {
            // Each call replaces any earlier note for the same endpoint and model. A different
            // model on the same endpoint keeps its own entry.
            known[key(provider)] = control
        }

        /** What has been noted for this provider, falling back to a cold resolve. */
        fun current(provider: Provider): ReasoningControl =
            known[key(provider)] ?: resolve(provider, null, null)

        /** Clears every noted control. */
        fun forget() = known.clear()

        private fun key(provider: Provider) =
            "${provider.endpoint}|${provider.model}"

        /**
         * current() resolves with null serverKind and parameters, so OpenRouter models fall to
         * None and Ollama is never matched until a control is noted.
         */
        fun resolve(
            provider: Provider,
            serverKind: LocalServerKind?,
            modelParameters: List<String>?,
        ): ReasoningControl = when {
            // On-device checks before anything else: a hostless model must never be matched against a host table.
            provider.isLocal -> OnDevice

            // A model that grounds itself gets no lever.
            ProviderCapability.BUILT_IN_GROUNDING in provider.capabilities -> None

            else -> {
                // A malformed URL or a missing host gives null instead of throwing. Lowercasing
                // makes the host matches below case-insensitive.
                val host = provider.openAIBaseUrl?.let { runCatching { URI(it).host }.getOrNull() }?.lowercase()
                // Order matters here: a recognised host wins over any serverKind.
                when {
                    // No parsable host: nothing to match against.
                    host == null -> None
                    Provider.isNearAIHost(host) -> Effort(8192)
                    host == "api.fireworks.ai" || host == "api.x.ai" -> Effort(null)
                    // Null parameters count as not declaring reasoning.
                    host == "openrouter.ai" -> if ("reasoning" in modelParameters.orEmpty()) OpenRouter else None
                    host == "integrate.api.nvidia.com" -> ThinkingSwitch
                    // serverKind is consulted only when the host matches none of the known
                    // entries.
                    serverKind == LocalServerKind.OLLAMA -> Effort(null)
                    else -> None
                }
            }
        }
    }
}
