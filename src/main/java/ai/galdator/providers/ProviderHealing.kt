package ai.galdator.providers

import java.net.URI

/**
 * A provider that reaches the same server under several display names (a hand-entered
 * copy of a catalog preset, a legacy seed, or a self-hosted host under a generic name)
 * must be treated as one machine.
 */

/**
 * The normalized machine identity of a self-hosted keyless endpoint: `host:port` plus a
 * normalized path. Two entries with the same non-null identity reach the same server.
 * Endpoints that are not self-hosted or that take a key yield `null`, so they never
 * dedupe by host.
 */
val Provider.machineIdentity: String?
    get() {
        // Keyed or hosted endpoints return null so they never merge by host.
        if (!isSelfHosted || requiresAPIKey) return null
        val raw = openAIBaseUrl ?: return null
        val uri = runCatching { URI(raw) }.getOrNull() ?: return null
        val host = uri.host ?: return null
        val port = if (uri.port >= 0) uri.port.toString() else ""
        val path = (uri.path ?: "").lowercase().trimEnd('/')
        return "${host.lowercase()}:$port$path"
    }

/** Remove [modelID] from the equipment set, repointing the active model on a miss. */
fun Provider.unequipping(modelID: String): Provider {
    val remaining = equipped.filterNot { it == modelID }
    // When the active model is removed it becomes the first remaining one, or empty.
    val newModel = if (model == modelID) remaining.firstOrNull().orEmpty() else model
    // An empty set is stored as null.
    return copy(equippedModels = remaining.ifEmpty { null }).withModel(newModel)
}

/** Pure corrections applied to saved providers and models. */
object ProviderHealing {
    data class Healed(
        val providers: List<Provider>,
        val renamed: List<String>,
    )

    /** The NEAR AI provider: the active one if it is NEAR AI, otherwise the first NEAR AI provider saved. */
    fun nearAIProvider(providers: List<Provider>, activeId: String?): Provider? {
        fun isNearAI(provider: Provider): Boolean =
            ProviderPresets.matching(provider.endpoint)?.id == Provider.nearAI.id
        /**
         * The active provider wins only when it is NEAR AI itself; otherwise the first NEAR AI
         * entry in saved order is used.
         */
        return providers.firstOrNull { it.id == activeId }?.takeIf { isNearAI(it) }
            ?: providers.firstOrNull { isNearAI(it) }
    }

    /**
     * Renames providers whose saved name is a generated `<place> <model>` label back to just the place,
     * so the name no longer carries a model that can go stale. A name counts as generated only if the
     * part after the place is a model this provider serves: equipped models, models in its catalog, or
     * display names of those. Anything else was typed by the user and is kept. Pure.
     */
    fun healAutoLabels(providers: List<Provider>, catalogModels: (String) -> List<KnownModel> = { emptyList() }): Healed {
        val renamed = mutableListOf<String>()
        val healed = providers.map { p ->
            if (p.isLocal) return@map p
            val place = generatedLabelPlace(p) ?: return@map p
            if (!isGeneratedLabel(p.name, place, p, catalogModels)) return@map p
            val corrected = place  // carries no model -> cannot go stale
            if (p.name.equals(corrected, ignoreCase = true)) p
            else p.copy(name = corrected).also { renamed += "${p.name} \u2192 $corrected" }
        }
        return Healed(healed, renamed)
    }

    /** The place a saved generated label would be generated from, or null if it could not be one. */
    fun generatedLabelPlace(provider: Provider): String? {
        // Self-hosted entries are named after their host; when the base URL gives no host, fall
        // back to the preset with the same endpoint.
        if (provider.isSelfHosted) {
            val host = provider.openAIBaseUrl?.let { runCatching { URI(it).host }.getOrNull() }
            if (host != null) return HostLabel.friendly(host).lowercase()
        }
        return Provider.presets.firstOrNull {
            ProviderAccounts.endpointKey(it.endpoint) == ProviderAccounts.endpointKey(provider.endpoint)
        }?.name?.lowercase()
    }

    /** A generated label looks like `<place> <model>`; a user-typed one (a nickname, a company) need not. */
    fun isGeneratedLabel(
        name: String,
        place: String,
        provider: Provider,
        catalogModels: (String) -> List<KnownModel> = { emptyList() },
    ): Boolean {
        val trimmed = name.trim()
        if (!trimmed.lowercase().startsWith("${place.lowercase()} ")) return false
        // For name "fireworks kimi k3" and place "fireworks", rest is "kimi k3".
        val rest = trimmed.drop(place.length + 1).trim()
        if (rest.isEmpty()) return false
        val known = buildSet {
            // The selected model counts as well as the equipped ones; an empty selection is
            // skipped.
            for (model in provider.equipped + listOfNotNull(provider.model.takeIf { it.isNotEmpty() })) {
                add(model.lowercase())
                add(ModelCatalog.displayName(model).lowercase())
                add(ModelCatalog.compactName(model).lowercase())
            }
            for (knownModel in catalogModels(provider.endpoint)) {
                add(knownModel.displayName.lowercase())
                add(knownModel.id.lowercase())
                add(ModelCatalog.displayName(knownModel.id).lowercase())
            }
        }
        if (rest.lowercase() in known) return true
        // Self-hosted names also count when the rest is a single model-like token such as
        // "llama3:8b", even if this provider does not list it.
        if (provider.isSelfHosted && looksLikeAModelRef(rest)) return true
        val restKey = fuzzyModelKey(rest)
        return known.any { fuzzyModelKey(it) == restKey }
    }

    /**
     * One token of at least 3 characters holding ':' or '/'; "qwen2:7b" passes, "gpt 4" and "ab"
     * do not.
     */
    fun looksLikeAModelRef(s: String): Boolean {
        val t = s.trim()
        return t.isNotEmpty() &&
            ' ' !in t &&
            t.length >= 3 &&
            (':' in t || '/' in t)
    }

    /**
     * Letters and digits only, and a 'p' between two digits is dropped as a precision dot, so
     * "kimi-k2p6" and "kimi k2.6" both become "kimik26".
     */
    fun fuzzyModelKey(s: String): String {
        val lower = s.lowercase()
        return buildString {
            for ((index, character) in lower.withIndex()) {
                val precisionDotBetweenDigits =
                    character == 'p' &&
                        index > 0 &&
                        index + 1 < lower.length &&
                        lower[index - 1].isDigit() &&
                        lower[index + 1].isDigit()
                if (!precisionDotBetweenDigits && character.isLetterOrDigit()) append(character)
            }
        }
    }

    /**
     * Clears the needs-a-key flag on self-hosted, non-local providers that have no stored credential,
     * and reports the names of the providers changed. Pure; the credential lookup is injected.
     */
    fun healSelfHostedKeyFlags(
        providers: List<Provider>,
        storedCredential: (Provider) -> String,
    ): Healed {
        val renamed = mutableListOf<String>()
        val healed = providers.map { p ->
            if (p.requiresAPIKey && !p.isLocal && p.isSelfHosted &&
                storedCredential(p).length <= 0
            ) {
                // This list holds plain names, not the "old → new" pairs that healAutoLabels
                // reports.
                renamed += p.name
                p.copy(requiresAPIKey = false)
            } else {
                p
            }
        }
        return Healed(healed, renamed)
    }

    /**
     * Result of [addProvider]: the providers, the id the provider was saved under, and the new current
     * provider id if a merge moved it.
     */
    data class Added(val providers: List<Provider>, val id: String, val newCurrentProviderID: String? = null)
    /** Result of merging duplicate entries. */
    data class Merge(
        val providers: List<Provider>,
        val dropped: List<Provider>,
        val newCurrentProviderID: String?,
        /** What to tell the user; null when no merge was needed. */
        val notice: String?,
        /** Dropped entries whose credentials can be deleted. */
        val keysSafeToDelete: List<Provider>,
    )

    /**
     * Save [provider]. If another non-local entry already holds the endpoint, the provider's models are
     * added to that one; otherwise it is appended and duplicate machines are merged. Pure.
     */
    fun addProvider(
        providers: List<Provider>,
        provider: Provider,
        currentProviderID: String?,
    ): Added {
        // Once a connection exists, a new model joins it; it is never saved a second time.
        if (!provider.isLocal) {
            providers.firstOrNull {
                !it.isLocal &&
                    ProviderAccounts.endpointKey(it.endpoint) == ProviderAccounts.endpointKey(provider.endpoint)
            }?.let { existing ->
                if (existing.id != provider.id) {
                    // Existing models keep their order, and only new ones are appended. The saved
                    // entry takes the incoming fields under the existing id, and the current id
                    // does not change.
                    val carried = provider.equipped.filterNot { it in existing.equipped }
                    val merged = provider.copy(
                        id = existing.id,
                        equippedModels = existing.equipped + carried,
                    )
                    return Added(providers.map { if (it.id == existing.id) merged else it }, existing.id)
                }
            }
        }
        /**
         * An id already saved is not appended a second time.
         */
        val appended = if (providers.any { it.id == provider.id }) providers else providers + provider
        val merged = mergeDuplicateMachines(appended, currentProviderID)
        /**
         * After a machine merge the entry may live under an earlier id, so look up who now holds
         * the endpoint; local providers keep their own id.
         */
        val savedID = merged.providers.firstOrNull {
            !it.isLocal &&
                ProviderAccounts.endpointKey(it.endpoint) ==
                    ProviderAccounts.endpointKey(provider.endpoint)
        }?.id ?: provider.id
        return Added(merged.providers, savedID, merged.newCurrentProviderID)
    }

    /**
     * Merges non-local entries that share an endpoint into one. The current entry survives; otherwise
     * a later entry with a key replaces an earlier one without. Models of the dropped entry are added to
     * the survivor. A dropped entry's key is safe to delete when the surviving entry has a key.
     */
    fun mergeDuplicateEndpoints(
        providers: List<Provider>,
        currentProviderID: String?,
        hasKey: (Provider) -> Boolean,
    ): Merge {
        val byEndpoint = HashMap<String, Int>()
        val kept = ArrayList<Provider>()
        val dropped = ArrayList<Provider>()
        var newCurrent: String? = null
        for (p in providers) {
            if (p.isLocal) {
                kept += p
                continue
            }
            val key = ProviderAccounts.endpointKey(p.endpoint)
            val at = byEndpoint[key]
            if (at == null) {
                byEndpoint[key] = kept.size
                kept += p
                continue
            }
            val earlier = kept[at]
            // The current entry always survives. Otherwise the later entry wins only when neither
            // is current and it has a key the earlier lacks; on any tie the earlier is kept.
            val laterWins = p.id == currentProviderID ||
                (earlier.id != currentProviderID && hasKey(p) && !hasKey(earlier))
            val survivor = if (laterWins) p else earlier
            val loser = if (laterWins) earlier else p
            var merged = survivor.copy(
                equippedModels = survivor.equipped + loser.equipped.filterNot { it in survivor.equipped },
            )
            // If the dropped entry was current, its selected model moves to the survivor and the
            // survivor's id becomes the new current id.
            if (loser.id == currentProviderID) {
                merged = merged.withModel(loser.model)
                newCurrent = merged.id
            }
            // The survivor takes the slot of the first occurrence, so the list keeps the order in
            // which endpoints first appeared.
            kept[at] = merged
            dropped += loser
        }
        // With no duplicates the input list is returned as is, with no notice.
        if (dropped.isEmpty()) return Merge(providers, emptyList(), null, null, emptyList())
        // A dropped key may go only when the entry now holding that endpoint has its own key.
        val safe = dropped.filter { d ->
            kept.firstOrNull {
                ProviderAccounts.endpointKey(it.endpoint) == ProviderAccounts.endpointKey(d.endpoint)
            }?.let { hasKey(it) } == true
        }
        val note = noteMerge(
            dropped.size,
            "one connection was saved more than once",
        )
        return Merge(kept, dropped, newCurrent, note, safe)
    }

    /**
     * Merges entries that are the same machine into the first one saved. Models the later entry served
     * are added to the kept one, so nothing reachable is lost; if the current entry is dropped, its model
     * moves to the kept entry. Pure, and blind to keys: every dropped entry is reported as safe to delete.
     */
    fun mergeDuplicateMachines(providers: List<Provider>, currentProviderID: String?): Merge {
        val byMachine = HashMap<String, Int>()
        val kept = ArrayList<Provider>()
        val dropped = ArrayList<Provider>()
        var newCurrent: String? = null
        for (p in providers) {
            val machine = p.machineIdentity
            // Entries with no machine identity are never merged.
            if (machine == null) {
                kept += p
                continue
            }
            val at = byMachine[machine]
            if (at == null) {
                byMachine[machine] = kept.size
                kept += p
                continue
            }
            var host = kept[at]
            val carried = p.equipped.filterNot { it in host.equipped }
            if (carried.isNotEmpty()) host = host.copy(equippedModels = host.equipped + carried)
            if (p.id == currentProviderID) {
                val c = host.withModel(p.model)
                newCurrent = c.id
                host = c
            }
            kept[at] = host
            dropped += p
        }
        if (dropped.isEmpty()) return Merge(providers, emptyList(), null, null, emptyList())
        val note = noteMerge(
            dropped.size,
            "the same computer was saved more than once",
        )
        // Every dropped entry is reported safe because keys are not consulted here.
        return Merge(kept, dropped, newCurrent, note, dropped)
    }

    fun healRetiredNearAIModels(
        providers: List<Provider>,
        served: List<String>,
    ): Pair<List<Provider>, List<Provider>> {
        // With nothing served there is no successor to move to, so every provider is left
        // unchanged.
        val successor = served.firstOrNull() ?: return providers to emptyList()
        val available = served.map { it.lowercase() }.toSet()
        // Keeps the preset default while it is still served; otherwise falls back to the first
        // served model.
        val defaultModel = if (Provider.nearAI.model.lowercase() in available) Provider.nearAI.model else successor
        val healed = ArrayList<Provider>()
        val result = providers.map { provider ->
            if (
                WhereProviderPresentation.liveCatalogSource(provider) != EndpointModelCatalog.Source.NEAR_AI ||
                provider.model.isEmpty()
            ) {
                return@map provider
            }
            val model = if (provider.model.lowercase() in available) provider.model else defaultModel
            val equipped = provider.equippedModels
                ?.filter { it.lowercase() in available }
                ?.ifEmpty { listOf(model) }
            provider.copy(equippedModels = equipped).withModel(model).also {
                // Only providers that actually changed are reported.
                if (it != provider) healed += it
            }
        }
        return result to healed
    }

    /**
     * A model id that was removed from a provider and the specific model that replaced it, so a
     * reference to the retired id can be renamed to the successor.
     */
    data class FireworksRetirement(
        val retired: String,
        val successor: String,
        val retiredName: String,
        val successorName: String,
        val retiredPrice: String,
        val source: EndpointModelCatalog.Source = EndpointModelCatalog.Source.FIREWORKS,
        val place: String = "fireworks",
    ) {
        /**
         * The successor price comes from the Fireworks price table and is empty when absent; an
         * empty retiredPrice gives the short notice with no prices.
         */
        val notice: String
            get() = if (retiredPrice.isEmpty()) {
                "$retiredName is no longer on $place," +
                    " so your $place setup now uses $successorName."
            } else {
                "$retiredName is no longer on $place," +
                    " so your $place setup now uses $successorName" +
                    " (${FireworksAdapter.fireworksPrices[successor].orEmpty()} per 1M tokens," +
                    " was $retiredPrice)."
            }
    }

    val fireworksRetirements = listOf(
        FireworksRetirement(
            retired = "accounts/fireworks/models/kimi-k2p6",
            successor = "accounts/fireworks/models/kimi-k3",
            retiredName = "kimi k2.6",
            successorName = "kimi k3",
            retiredPrice = "\$0.95/\$4.00",
        ),
        FireworksRetirement(
            retired = "nvidia/nemotron-3-super-120b-a12b",
            successor = "nvidia/nemotron-3.5-lightning-30b-a3b",
            retiredName = "nemotron 3 super",
            successorName = "nemotron 3.5 lightning",
            retiredPrice = "",
            source = EndpointModelCatalog.Source.NVIDIA,
            place = "nvidia",
        ),
    )

    data class FireworksHeal(
        val providers: List<Provider>,
        /** The providers that changed. */
        val moved: List<Provider>,
        val notices: List<String>,
    )

    /** Applies every retirement in order, so a chain of retirements is followed through. */
    fun healRetiredFireworksModels(providers: List<Provider>): FireworksHeal {
        var current = providers
        val moved = ArrayList<Provider>()
        val notices = ArrayList<String>()
        // The order matters: each retirement sees the output of the ones before, so a retires-to-b
        // followed by b retires-to-c ends at c.
        for (r in fireworksRetirements) {
            var touched = false
            current = current.map { p ->
                val host = p.openAIBaseUrl?.let { runCatching { URI(it).host }.getOrNull() }
                // Matches by base URL host; a missing or unparsable URL resolves from a null host.
                val source = EndpointModelCatalog.Source.resolve(host)
                if (source != r.source) return@map p
                val equipped = p.equippedModels
                    ?.map { if (it == r.retired) r.successor else it }
                    ?.distinct()
                val model = if (p.model == r.retired) p.withModel(r.successor) else p
                val w = model.copy(equippedModels = equipped)
                // A provider touched by several retirements appears in moved once per retirement.
                if (w != p) {
                    moved += w
                    touched = true
                }
                w
            }
            // One notice per retirement that changed anything, however many providers it changed.
            if (touched) notices += r.notice
        }
        return FireworksHeal(current, moved, notices)
    }

    fun noteMerge(
        count: Int,
        reason: String,
    ): String {
        val what = if (count == 1) "one duplicate setup" else "$count duplicate setups"
        return "galdator merged $what — $reason. nothing you could run has been lost."
    }
}
