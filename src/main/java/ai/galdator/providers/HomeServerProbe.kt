package ai.galdator.providers

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.net.URI

/**
 * Detects local server kind (Ollama / LM Studio), which models the endpoint serves and which are
 * actually warm, keyed by provider.
 *
 * Probes are cached per provider; [forget] drops a single model from that cache immediately on
 * eject (so the mark clears without waiting for a refresh), and [refresh] is a no-op once the
 * probe is marked as seeded.
 */
class HomeServerProbe(
    /** Injectable probe; defaults to [liveProbe]. */
    private val probe: suspend (baseURL: String, authHeaderName: String?, apiKey: String) -> Info = ::liveProbe,
) {
    /**
     * A null models means no list was obtained, and modelCount is then null too.
     */
    data class Info(
        val kind: LocalServerKind = LocalServerKind.UNKNOWN,
        val models: List<String>? = null,
        val warm: Set<String> = emptySet(),
    ) { val modelCount: Int? get() = models?.size }

    /** The cached [Info] for each provider id; absent means no info yet. */
    private val _infoByProvider = MutableStateFlow<Map<String, Info>>(emptyMap())
    val infoByProvider: StateFlow<Map<String, Info>> get() = _infoByProvider
    fun info(provider: Provider): Info? = _infoByProvider.value[provider.id]

    private var isSeeded = false
    /** Provider ids with a probe currently in flight, so duplicate probes aren't started. */
    private val inFlight = HashSet<String>()
    /** Per provider with a probe in flight, the model ids forgotten meanwhile; the probe's result
     *  applies them when it lands. */
    private val forgottenInFlight = HashMap<String, MutableSet<String>>()

    /** Seeds HOME providers that have no entry yet with their served models and the kind saved on
     *  the provider; present providers are skipped — never overwritten. Does nothing once seeded. */
    fun seed(
        providers: List<Provider>,
        servedModels: (Provider) -> List<String>?,
        storedKind: (Provider) -> LocalServerKind?,
    ) {
        // isSeeded is set here only through previewing().
        if (isSeeded) return
        val next = _infoByProvider.value.toMutableMap()
        for (provider in providers) {
            if (WhereLocality.of(provider) != WhereLocality.HOME) continue
            if (next.containsKey(provider.id)) continue
            // A null or empty served list leaves the provider without an entry, so info() returns
            // null for it.
            val models = servedModels(provider)?.takeIf { it.isNotEmpty() } ?: continue
            next[provider.id] = Info(kind = storedKind(provider) ?: LocalServerKind.UNKNOWN, models = models, warm = emptySet())
        }
        _infoByProvider.value = next
    }

    /** Drops [modelID] from the provider's cached models and warm set, and records it for a probe
     *  still in flight. */
    fun forget(modelID: String, provider: Provider) {
        forgottenInFlight[provider.id]?.add(modelID)
        // With no cached entry, the call only records the id for an in-flight probe, if there is
        // one.
        val current = _infoByProvider.value[provider.id] ?: return
        _infoByProvider.value = _infoByProvider.value + (provider.id to current.copy(
            models = current.models?.filterNot { it == modelID },
            warm = current.warm - modelID,
        ))
    }

    /** Probes each HOME provider that has a base URL, concurrently. No-op once seeded. */
    suspend fun refresh(providers: List<Provider>, credential: (Provider) -> String) {
        if (isSeeded) return
        coroutineScope {
            for (provider in providers) {
                if (WhereLocality.of(provider) != WhereLocality.HOME) continue
                val baseURL = provider.openAIBaseUrl ?: continue
                // HashSet.add returns false when the id is already present.
                if (!inFlight.add(provider.id)) continue  // a probe for this provider is already running
                val apiKey = credential(provider)
                val header = provider.authHeaderName
                val providerId = provider.id
                // The set exists only while this probe runs, so forget() records ids here during
                // the probe and finds nothing to record otherwise.
                forgottenInFlight[providerId] = HashSet()
                async {
                    var info = probe(baseURL, header, apiKey)
                    // Models forgotten while the probe ran are removed from its result.
                    val forgotten = forgottenInFlight.remove(providerId) ?: emptySet()
                    // The forgotten set is taken out before the result is written, so a forget()
                    // after this point edits the cached entry rather than this set.
                    if (forgotten.isNotEmpty()) {
                        info = info.copy(
                            models = info.models?.filterNot { it in forgotten },
                            warm = info.warm - forgotten,
                        )
                    }
                    // The probe result replaces the provider's whole entry, including one filled
                    // by seed().
                    _infoByProvider.value = _infoByProvider.value + (providerId to info)
                    // Cleared only after the result is written, so a later refresh() can probe
                    // this provider again.
                    inFlight.remove(providerId)
                }
            }
        }
    }

    companion object {
        /** The `/v1/models` base URLs worth trying, in order. A base whose path already ends in
         *  `/v1` is probed as-is; otherwise the base itself and then `<base>/v1`.
         *  Unparseable input is treated as having an empty path. */
        fun modelListCandidates(base: String): List<String> {
            val path = runCatching { URI(base).path.orEmpty() }.getOrDefault("")
            if (path.endsWith("/v1") || path.endsWith("/v1/")) return listOf(base)
            return listOf(base, base.trimEnd('/') + "/v1")
        }

        /** The real probe: the endpoint's served models plus observed warm state. */
        suspend fun liveProbe(base: String, authHeaderName: String?, apiKey: String): Info {
            val kind = LocalServerKind.detect(base)
            // The first candidate that connects with a non-empty list wins; models stays null when
            // none does.
            val models = modelListCandidates(base).firstNotNullOfOrNull { candidate ->
                EndpointModelCatalog.probe(candidate, authHeaderName, apiKey)
                    .let { it as? EndpointModelCatalog.ProbeResult.Connected }
                    ?.models?.takeIf { it.isNotEmpty() }
            }?.map { it.id }
            val warm = when (kind) {
                // A failed loaded-model query gives an empty warm set and keeps the model list.
                LocalServerKind.OLLAMA -> runCatching { OllamaAdapter.loadedModels(base) }.getOrDefault(emptySet())
                LocalServerKind.LM_STUDIO -> runCatching { LMStudioAdapter.loadedModels(base) }.getOrDefault(emptySet())
                LocalServerKind.UNKNOWN -> emptySet()
            }
            return Info(kind = kind, models = models, warm = warm)
        }

        /** A probe pre-filled with [entries] that never refreshes. */
        fun previewing(entries: Map<String, Info>): HomeServerProbe =
            HomeServerProbe().apply { isSeeded = true; _infoByProvider.value = entries }
    }
}
