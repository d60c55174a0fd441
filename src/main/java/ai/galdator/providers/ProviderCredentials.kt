package ai.galdator.providers


/**
 * Every provider credential concern behind the Keystore, in one layer: reading by
 * endpoint account or by legacy id, migrating an old key to the endpoint account,
 * saving, deleting, and the memoized per-provider facts.
 *
 * It depends only on the [Keystore] service and on the provider list.
 */
class ProviderCredentials(
    private val keystore: Keystore,
    private val providers: () -> List<Provider>,
    /** Where a diagnostic line goes. The keys themselves never reach it. */
    private val log: (String) -> Unit = {},
) {
    /** Credential facts for one provider. */
    data class KeyFacts(
        val byID: Boolean,
        val forBrowsing: Boolean,
        val browseScope: LiveCatalogStore.KeyScope?,
    )

    /**
     * Memoized credential facts per provider, keyed by id, endpoint and whether a key is
     * required. The cache is cleared whenever a credential is written, and an entry is
     * only stored when no write began while it was being read, so a save racing a read
     * can never park a stale answer.
     */
    private val facts = HashMap<String, KeyFacts>()

    /** Bumped on every credential write, so a facts read that overlapped a write is not cached. */
    private var writes = 0

    /** Presets whose endpoint has no credential under any provider that reaches it. */
    fun presetsWithoutKey(): List<Provider> =
        Provider.presets.filter { credential(it.endpoint) == null }

    /** Resolves the scope a browse key grants, when set. */
    @Volatile var scopeOf: ((String) -> LiveCatalogStore.KeyScope?)? = null

    /** True when the provider needs no API key or has one stored. */
    fun hasCredential(provider: Provider): Boolean =
        !provider.requiresAPIKey || facts(provider).byID

    /**
     * The credential this endpoint answers to, under any provider name. A token saved
     * while one vendor owned the host is honoured when that host is reached under
     * another vendor.
     */
    fun credential(endpoint: String): String? {
        val key = ProviderAccounts.endpointKey(endpoint)
        // A blank endpoint matches nothing, so providers with no endpoint never share a key.
        if (key.isEmpty()) return null
        return providers().firstNotNullOfOrNull { provider ->
            if (ProviderAccounts.endpointKey(provider.endpoint) == key) {
                // An empty key is skipped so the search goes on to the next provider on the same
                // host.
                credential(provider).takeIf { it.isNotEmpty() }
            } else {
                null
            }
        }
    }

    /** Computes a provider's credential facts, caching them unless a write happened meanwhile. */
    fun facts(provider: Provider): KeyFacts {
        // Endpoint and key requirement are part of the key, so editing either misses the old entry
        // instead of reusing it.
        val key = "${provider.id}|${provider.endpoint}|${provider.requiresAPIKey}"
        // The generation is read under the same lock as the lookup, so a write after this point is
        // seen below.
        val generation = synchronized(facts) {
            facts[key]?.let { return it }
            writes
        }
        // Keystore reads run outside the lock. A migration here bumps the write count itself, so
        // this answer is not cached, but the next call is.
        val browseKey = browseCredential(provider)
        val facts = KeyFacts(
            byID = credential(provider).isNotEmpty(),
            forBrowsing = browseKey.isNotEmpty(),
            browseScope = scopeOf?.invoke(browseKey),
        )
        synchronized(this.facts) {
            // Only cache when no write happened since the generation was taken; otherwise the
            // facts may already be stale.
            if (writes == generation) {
                this.facts[key] = facts
            }
        }
        return facts
    }

    /** The stored key for a provider, or empty when it needs none or has none. */
    fun credential(provider: Provider): String {
        if (!provider.requiresAPIKey) return ""
        return migratedCredential(provider)
    }

    /**
     * Reads a provider's credential from its endpoint account, moving a legacy one
     * there first when only the old account holds it.
     */
    fun migratedCredential(provider: Provider): String {
        val account = ProviderAccounts.keyAccount(provider) ?: return ""
        // The endpoint account wins; the legacy account is read only when it is missing or empty.
        keystore.load(account)?.takeIf { it.isNotEmpty() }?.let { return it }
        val legacyKey = keystore.load(provider.id)
        if (legacyKey.isNullOrEmpty()) return ""
        try {
            // Save comes before the delete, so a failed save leaves the legacy key in place, and
            // the legacy key is still returned.
            keystore.save(legacyKey, account)
            keysChanged()
            // A failed legacy delete is ignored because the key already sits in the endpoint
            // account.
            runCatching { keystore.delete(provider.id) }
            log("[providers] moved a key to its endpoint account")
        } catch (e: Exception) {
            log("[providers] could not move a key to its endpoint account: $e")
        }
        return legacyKey
    }

    private fun keysChanged() {
        synchronized(facts) {
            writes += 1
            facts.clear()
        }
    }

    /** Fills the facts cache for each provider. */
    fun warm(providers: List<Provider>) {
        for (provider in providers) facts(provider)
    }

    /** The credential the picker browses with, so it lists what the slot will accept. */
    fun browseCredential(provider: Provider): String {
        val own = credential(provider).trim()
        // Falls back to a key saved under any provider sharing this endpoint.
        return own.ifEmpty { credential(provider.endpoint).orEmpty().trim() }
    }

    fun setCredential(apiKey: String, providerID: String) {
        val endpoint = providers().firstOrNull { it.id == providerID }?.endpoint
        setCredential(apiKey, endpoint = endpoint, legacyID = providerID)
    }

    /**
     * Saves or clears a credential against the endpoint account. The [legacyID] account
     * is deleted as well.
     */
    fun setCredential(apiKey: String, endpoint: String?, legacyID: String?) {
        try {
            writeCredential(apiKey, endpoint, legacyID)
        } finally {
            // The cache is cleared even when the write throws, since a delete may already have
            // run.
            keysChanged()
        }
    }

    private fun writeCredential(apiKey: String, endpoint: String?, legacyID: String?) {
        val trimmed = apiKey.trim()
        val account = endpoint?.let(ProviderAccounts::keyAccount)
        if (trimmed.isEmpty()) {
            // A failure deleting the endpoint account reaches the caller; legacy deletes are best
            // effort.
            account?.let(keystore::delete)
            legacyID?.let { runCatching { keystore.delete(it) } }
            return
        }
        if (account == null) {
            // A non-empty key with no endpoint account is refused and nothing is written.
            throw KeystoreException.InvalidInput("no endpoint to store this key under")
        }
        keystore.save(trimmed, account)
        // The legacy account is cleared only after the save succeeded.
        legacyID?.let { runCatching { keystore.delete(it) } }
    }

    /** Removes the provider's credential from its endpoint account and from its legacy one. */
    fun removeSecrets(provider: Provider) {
        ProviderAccounts.keyAccount(provider)?.let { runCatching { keystore.delete(it) } }
        runCatching { keystore.delete(provider.id) }
        keysChanged()
    }
}
