package ai.galdator.providers

/** Recent provider/model selections for galdator, to show on a quick view and swap instantly. */
object ProviderRecents {
    /** The whole selection just committed, provider AND model kept together */
    fun recordUse(store: ConfigStore, provider: Provider) {
        if (provider.model.isEmpty()) return // nothing concrete chosen, not a whole selection
        store.stampUse(provider.id, provider.model)
    }

    /**
     * The most recently used selections, newest first and at most [limit], keeping only
     * those that are still runnable.
     *
     * [installed] answers whether a local model is downloaded ON THIS PHONE.
     */
    fun recentlyUsed(
        store: ConfigStore,
        providers: List<Provider>,
        limit: Int = 3,
        installed: (String) -> Boolean = { false },
    ): List<WhereRecentEntry> {
        // For a duplicate id, associateBy keeps the last provider in the list.
        val providersById = providers.associateBy { it.id }
        val entries = ArrayList<WhereRecentEntry>()
        for (model in store.snapshot.equipped) {
            val at = model.lastUsedAt ?: continue // never a recent until something of that model has been used
            // A selection whose provider is no longer in [providers] is dropped.
            val provider = providersById[model.serverID] ?: continue
            // Filtering comes before sorting and take, so a hidden entry never uses up a slot of
            // [limit].
            if (!stillRunnable(model.modelID, provider, store.servedModels(model.serverID), installed)) continue
            entries += WhereRecentEntry(provider.withModel(model.modelID), at)
        }
        // Fewer entries than [limit] returns them all; a negative [limit] makes take throw.
        return entries.sortedByDescending { it.recordedAtMs }.take(limit)
    }

    /**
     * Whether a recent can still be run. True keeps the entry; false hides it.
     * A [served] of `null` means the server's models were never read.
     */
    fun stillRunnable(
        modelID: String,
        provider: Provider,
        served: List<String>?,
        installed: (String) -> Boolean = { false },
    ): Boolean = when (WhereLocality.of(provider)) {
        // Phone: ready exactly when the model is still installed on THIS phone.
        WhereLocality.PHONE -> provider.localModelID
            ?.takeIf { LocalModelCatalog.model(it) != null }
            ?.let(installed) ?: false
        // Cloud entries are always kept; no availability check is made for them.
        WhereLocality.CLOUD -> true
        // A home server whose models were never read is kept; otherwise it must still serve the model
        WhereLocality.HOME -> served?.contains(modelID) != false
    }

    /** Forget what was recorded for (modelID, provider). */
    fun forgetModel(store: ConfigStore, modelID: String, provider: Provider) {
        store.forgetModel(provider.id, modelID)
    }
}
