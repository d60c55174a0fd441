/*
 * Caches model lists fetched from provider endpoints, in memory and, when a directory is given, as
 * one JSON file per key. Each key pairs an endpoint with a scope, which is either "public" or
 * derived from a salted hash of the API key. Reads go through entry(), which loads a single file
 * on first access, while whole-endpoint operations first call loadAll() to scan the directory
 * once. refresh() returns cached lists younger than maxAgeMs; otherwise concurrent callers for the
 * same key share one CompletableDeferred, and the owner stores the result through recordIf.
 * forget() bumps a per-endpoint generation so fetches begun earlier are discarded, and each
 * successful record or forget increments revision.
 */
package ai.galdator.providers

import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * list is mutable and is used for every fetch made by refresh. With a null directory nothing is
 * read from or written to disk, and that includes the salt.
 */
class LiveCatalogStore(
    private val directory: File?,
    var list: suspend (EndpointModelCatalog.Source, String, String, String?) -> EndpointModelCatalog.ProbeResult =
        { source, baseUrl, key, headerName -> ModelCatalog.liveCatalog(source, baseUrl, key, headerName) },
    private val clockMs: () -> Long = { System.currentTimeMillis() },
) {

    // Reuses a stored salt of at least 32 chars, otherwise creates and tries to save a fresh one.
    private val salt: String by lazy {
        val file = directory?.let { File(it, "scope-salt") }
        val existing = file?.takeIf { it.isFile }?.readText()?.trim()
        // A stored salt shorter than 32 characters is treated as absent and replaced. Sixteen
        // random bytes hex-encode to exactly 32 characters, so a freshly saved salt passes this
        // check next time.
        if (existing != null && existing.length >= 32) {
            existing
        } else {
            val fresh = ByteArray(16).also { SecureRandom().nextBytes(it) }
                .joinToString("") { "%02x".format(it) }
            // A failed save is ignored. The salt then lasts only for this instance, and scope
            // hashes change on the next construction.
            runCatching { directory?.mkdirs(); file?.writeText(fresh) }
            fresh
        }
    }

    init {
        // Runs at construction, before any lookup can load those files into entries.
        sweepKeyDerivedScopes()
    }

    // Deletes cached entries whose scope starts with "key-".
    private fun sweepKeyDerivedScopes() {
        directory?.listFiles()?.forEach { file ->
            if (file.extension != "json") return@forEach
            // Files that can't be read, don't parse, or fail serves() are skipped rather than
            // deleted.
            val entry = runCatching { file.readText() }.getOrNull()?.let(::decode) ?: return@forEach
            if (entry.scope.startsWith("key-")) file.delete()
        }
    }

    // endpoint is the provider's presetMatchKey, and scope is "public" or the value from
    // scopeHash/KeyScope.
    data class Key(val endpoint: String, val scope: String)

    private val entries = LinkedHashMap<Key, Entry>()
    // Keys whose file has already been looked for, so a missing file is not reread on every
    // lookup.
    private val loaded = HashSet<Key>()

    // At most one pending fetch per key; the owner completes it and other callers await it.
    private val inFlight = HashMap<Key, CompletableDeferred<List<KnownModel>?>>()

    // Bumped by forget() so refreshes started before it don't record their result.
    private val generation = HashMap<String, Long>()
    // Set once loadAll() has read the whole directory; later calls return immediately.
    private var scanned = false

    // Incremented after each successful record and each forget, never on reads.
    private val _revision = MutableStateFlow(0L)

    val revision: StateFlow<Long> = _revision

    // Invoked outside the lock after a record succeeds, with the models as passed in rather than
    // the stored copies.
    @Volatile
    var onRecorded: ((Provider, List<KnownModel>) -> Unit)? = null

    @JvmInline
    value class KeyScope(val value: String)

    // Hashing once here lets the KeyScope overloads skip rehashing the key on each lookup.
    fun scopeOf(apiKey: String): KeyScope = KeyScope(scopeHash(apiKey, salt))

    // Returns null when the provider has no live catalog source. Public sources share the "public"
    // scope whatever the key.
    fun key(forProvider: Provider, scope: KeyScope): Key? {
        val listKind = WhereProviderPresentation.liveCatalogSource(forProvider) ?: return null
        val scoping = if (listIsPublic(listKind)) "public" else scope.value
        return Key(forProvider.presetMatchKey, scoping)
    }

    // An unknown provider, or a key with no cached or stored entry, yields an empty list.
    fun models(forProvider: Provider, scope: KeyScope): List<KnownModel> {
        val key = key(forProvider, scope) ?: return emptyList()
        return synchronized(this) {
            entry(key)?.let { entry -> entry.models.map { it.toKnownModel(entry) } }
        } ?: emptyList()
    }

    // An empty stored list gives null rather than 0, so callers see the same result as for a
    // missing entry.
    fun count(forProvider: Provider, scope: KeyScope): Int? {
        val key = key(forProvider, scope) ?: return null
        val count = synchronized(this) { entry(key) }?.models?.size ?: return null
        return count.takeIf { it > 0 }
    }

    // Hashes apiKey on every call; a blank key maps to "keyless".
    fun key(forProvider: Provider, apiKey: String): Key? {
        val listKind = WhereProviderPresentation.liveCatalogSource(forProvider) ?: return null
        val scope = if (listIsPublic(listKind)) "public" else scopeHash(apiKey, salt)
        return Key(forProvider.presetMatchKey, scope)
    }

    fun models(forProvider: Provider, apiKey: String): List<KnownModel> {
        val key = key(forProvider, apiKey) ?: return emptyList()
        return synchronized(this) {
            entry(key)?.let { entry -> entry.models.map { it.toKnownModel(entry) } }
        } ?: emptyList()
    }

    fun count(forProvider: Provider, apiKey: String): Int? {
        val key = key(forProvider, apiKey) ?: return null
        val count = synchronized(this) { entry(key) }?.models?.size ?: return null
        return count.takeIf { it > 0 }
    }

    // Matches ids case-insensitively, and the first match wins.
    fun model(id: String, forProvider: Provider, apiKey: String): KnownModel? =
        models(forProvider, apiKey).firstOrNull { it.id.equals(id, ignoreCase = true) }

    // forEndpoint is normalised with Provider.presetMatchKey to match Key.endpoint, and loadAll
    // pulls in stored scopes not yet looked up.
    fun allModels(forEndpoint: String): List<KnownModel> {
        val provider = Provider.presetMatchKey(forEndpoint)
        return synchronized(this) {
            loadAll()

            entries
                .filterKeys { it.endpoint == provider }
                .values
                .flatMap { entry -> entry.models.map { it.toKnownModel(entry) } }
        }
    }

    fun record(models: List<KnownModel>, forProvider: Provider, apiKey: String) {
        // A null startedAt skips the generation check, so a direct record is stored even right
        // after forget.
        recordIf(models, forProvider, apiKey, startedAt = null)
    }

    private fun recordIf(
        models: List<KnownModel>,
        forProvider: Provider,
        apiKey: String,
        startedAt: Long?,
    ): Boolean {
        // An empty list never replaces a cached one.
        if (models.isEmpty()) return false
        val key = key(forProvider, apiKey) ?: return false
        // Only NEAR AI lists store tiers; other providers get an empty map.
        val tiers = if (isNearAI(forProvider)) {
            NearAIModelCatalog.knownTiers(models.map { it.id })
        } else {
            emptyMap()
        }
        // fetchedAtMs is taken when recording, so freshness counts from when the fetch finished.
        val entry = Entry(
            endpoint = key.endpoint,
            scope = key.scope,
            fetchedAtMs = clockMs(),
            models = models.map { StoredModel.of(it) },
            tiers = tiers,
        )
        synchronized(this) {
            // Drops the result if forget() ran since the fetch began. Example: startedAt is 0,
            // forget raises the counter to 1, and since 1 != 0 nothing is stored.
            if (startedAt != null && (generation[key.endpoint] ?: 0L) != startedAt) return false
            entries[key] = entry
            loaded.add(key)
            // Removes the cached and stored entries for every other scope of this endpoint.
            pruneOtherScopes(key)
            write(entry, key)
        }
        // The counter update and the callback run outside the lock.
        _revision.value += 1
        onRecorded?.invoke(forProvider, models)
        return true
    }

    // Only one fetch per key runs at a time; other callers await its result.
    suspend fun refresh(
        provider: Provider,
        apiKey: String,
        maxAgeMs: Long,
    ): List<KnownModel>? {
        // No key, no source or no OpenAI base URL returns null without fetching.
        val key = key(provider, apiKey) ?: return null
        val source = WhereProviderPresentation.liveCatalogSource(provider) ?: return null
        val base = provider.openAIBaseUrl ?: return null

        val co = synchronized(this) {
            // A fresh hit returns straight out of refresh from inside the lock. Example: with
            // maxAgeMs 60000 and an entry fetched 30000 ms ago, 30000 < 60000, so the cached list
            // is returned; at exactly 60000 it is refetched.
            entry(key)?.let { cached ->
                if (clockMs() - cached.fetchedAtMs < maxAgeMs) {
                    return cached.models.map { it.toKnownModel(cached) }
                }
            }
            // The generation is read in the same lock that claims inFlight, so any forget after
            // this point invalidates this fetch.
            val startedAt = generation[key.endpoint] ?: 0L
            val existing = inFlight[key]
            // The Triple holds the deferred, whether this caller owns the fetch, and the
            // generation seen.
            if (existing != null) Triple(existing, false, startedAt)
            else CompletableDeferred<List<KnownModel>?>()
                .also { inFlight[key] = it }
                .let { Triple(it, true, startedAt) }
        }
        val (deferred, owner, startedAt) = co
        // Waiters get whatever the owner completes with, including null after a failure or
        // cancellation.
        if (!owner) return deferred.await()

        // Public catalogs are fetched with an empty key.
        val listKey = if (listIsPublic(source)) "" else apiKey
        var result: List<KnownModel>? = null
        try {
            // A result other than Connected, an empty list, or a record that recordIf rejects
            // leaves result null.
            val probed = list(source, base, listKey, provider.authHeaderName)
                    as? EndpointModelCatalog.ProbeResult.Connected
            result = probed?.models?.takeIf { it.isNotEmpty() }
                ?.takeIf { recordIf(it, provider, apiKey, startedAt) }
        } catch (e: CancellationException) {
            // On cancellation the slot is still cleared and waiters are released with null before
            // rethrowing, so a later refresh can start a new fetch.
            synchronized(this) { inFlight.remove(key) }
            deferred.complete(null)
            throw e
        } catch (_: Exception) {}
        // The slot is removed before completing, so a refresh that arrives afterwards cannot
        // attach to a deferred that has already finished.
        synchronized(this) { inFlight.remove(key) }
        deferred.complete(result)
        return result
    }

    suspend fun refreshAll(
        providers: List<Provider>,
        maxAgeMs: Long,
        credential: (Provider) -> String,
    ) {

        // Deduplicates by Key, so providers that share an endpoint and scope are fetched once.
        val seen = HashSet<Key>()
        val keyed = providers.mapNotNull { provider ->
            val apiKey = credential(provider)
            val key = key(provider, apiKey) ?: return@mapNotNull null
            val source = WhereProviderPresentation.liveCatalogSource(provider) ?: return@mapNotNull null
            if (!seen.add(key)) return@mapNotNull null
            // GENERIC sources are never refreshed here.
            if (source == EndpointModelCatalog.Source.GENERIC) return@mapNotNull null
            // Keyed sources are skipped when the credential is empty.
            if (!(listIsPublic(source) || apiKey.isNotEmpty())) return@mapNotNull null
            provider to apiKey
        }
        // coroutineScope returns only after every launched refresh finishes. Since refresh
        // swallows ordinary fetch errors, one failing provider does not cancel the others.
        coroutineScope {
            keyed.forEach { (provider, apiKey) ->
                launch { refresh(provider, apiKey, maxAgeMs) }
            }
        }
    }

    fun forget(endpoint: String) {
        val provider = Provider.presetMatchKey(endpoint)
        synchronized(this) {
            // Bumping the generation first makes in-flight refreshes for this endpoint discard
            // their result in recordIf.
            generation[provider] = (generation[provider] ?: 0L) + 1L
            // loadAll makes sure files for scopes not yet looked up are deleted as well.
            loadAll()
            entries.keys.filter { it.endpoint == provider }.forEach { key ->
                entries.remove(key)
                fileFor(key)?.delete()
            }
        }
        _revision.value += 1
    }

    fun seedNearAITiers() {
        // Takes a snapshot under the lock and calls NearAIModelCatalog outside it.
        val snapshot = synchronized(this) { loadAll(); entries.values.toList() }
        for (entry in snapshot) {
            if (entry.tiers.isNotEmpty()) NearAIModelCatalog.recordTiers(entry.tiers)
        }
    }

    // Callers must hold the lock. The first lookup of a key reads its file once, and a missing
    // file still marks the key loaded, so later lookups use memory only.
    private fun entry(key: Key): Entry? {
        if (loaded.add(key)) {
            read(key)?.let { entries[key] = it }
        }
        return entries[key]
    }

    // Callers hold the lock. Keys that are already loaded keep their in-memory entry, so a newer
    // record is not overwritten by its older file.
    private fun loadAll() {
        if (scanned) return
        scanned = true
        directory?.listFiles()?.forEach { file ->
            if (file.extension != "json") return@forEach
            val entry = runCatching { file.readText() }.getOrNull()?.let(::decode) ?: return@forEach
            val key = Key(entry.endpoint, entry.scope)
            if (loaded.add(key)) entries[key] = entry
        }
    }

    // version defaults to CURRENT_VERSION when written; decode rejects any version that serves()
    // does not accept.
    @Serializable
    data class Entry(
        val version: Int = CURRENT_VERSION,
        val endpoint: String,
        val scope: String,
        val fetchedAtMs: Long,
        val models: List<StoredModel>,

        val tiers: Map<String, NearAIModelCatalog.Confidentiality> = emptyMap(),
    )

    // Instants are stored as epoch seconds, and the defaults let files that lack fields still
    // decode.
    @Serializable
    data class StoredModel(
        val id: String,
        val displayName: String,
        val vendor: String,
        val price: String,
        val contextWindow: String = "",
        val createdEpochSeconds: Long? = null,
        val directBaseURL: String? = null,
        val confidentialityNote: String? = null,
        val isFree: Boolean = false,
        val capabilities: Set<ModelCapability>? = null,
        val openWeights: Boolean? = null,
        val aliasOf: String? = null,
        val extraCosts: List<KnownModel.ExtraCost> = emptyList(),
        val knowledgeCutoff: String? = null,
        val reasoningEfforts: List<String> = emptyList(),
        val summary: String? = null,
        val features: List<String> = emptyList(),
        val samplingParameters: List<String> = emptyList(),
        val maxOutputTokens: Int? = null,
        val inputModalities: List<String> = emptyList(),
        val huggingFaceURL: String? = null,
        val githubURL: String? = null,
        val modelPageURL: String? = null,
        val deprecationEpochSeconds: Long? = null,
        val quantization: String? = null,
        val parameterSize: String? = null,
    ) {
        companion object {
            /**
             * Any sub-second precision in created and deprecationDate is dropped here.
             */
            fun of(m: KnownModel) = StoredModel(
                id = m.id,
                displayName = m.displayName,
                vendor = m.vendor,
                price = m.price,
                contextWindow = m.contextWindow,
                createdEpochSeconds = m.created?.epochSecond,
                directBaseURL = m.directBaseURL,
                confidentialityNote = m.confidentialityNote,
                isFree = m.isFree,
                capabilities = m.capabilities,
                openWeights = m.openWeights,
                aliasOf = m.aliasOf,
                extraCosts = m.extraCosts,
                knowledgeCutoff = m.knowledgeCutoff,
                reasoningEfforts = m.reasoningEfforts,
                summary = m.summary,
                features = m.features,
                samplingParameters = m.samplingParameters,
                maxOutputTokens = m.maxOutputTokens,
                inputModalities = m.inputModalities,
                huggingFaceURL = m.huggingFaceURL,
                githubURL = m.githubURL,
                modelPageURL = m.modelPageURL,
                deprecationEpochSeconds = m.deprecationDate?.epochSecond,
                quantization = m.quantization,
                parameterSize = m.parameterSize,
            )
        }
    }

    // isNew is recomputed from created on every read rather than stored.
    private fun StoredModel.toKnownModel(entry: Entry): KnownModel {
        val created = createdEpochSeconds?.let { Instant.ofEpochSecond(it) }
        // Tiers are looked up by the lowercased id, so only lowercase tier keys can match.
        val teeOwn = entry.tiers[id.lowercase()] == NearAIModelCatalog.Confidentiality.TEE_OWN
        // A stored direct base or a TEE-own tier resolves to the persisted base, falling back to the stored one.
        val persisted = if (directBaseURL == null && !teeOwn) null else EndpointDirectory.persistedBase(id)
        return KnownModel(
            id = id,
            displayName = displayName,
            vendor = vendor,
            price = price,
            contextWindow = contextWindow,
            isNew = ModelCatalog.isNew(created),
            created = created,
            isFree = isFree,
            directBaseURL = persisted ?: directBaseURL,
            confidentialityNote = confidentialityNote,
            capabilities = capabilities,
            openWeights = openWeights,
            aliasOf = aliasOf,
            extraCosts = extraCosts,
            knowledgeCutoff = knowledgeCutoff,
            reasoningEfforts = reasoningEfforts,
            summary = summary,
            features = features,
            samplingParameters = samplingParameters,
            maxOutputTokens = maxOutputTokens,
            inputModalities = inputModalities,
            huggingFaceURL = huggingFaceURL,
            githubURL = githubURL,
            modelPageURL = modelPageURL,
            deprecationDate = deprecationEpochSeconds?.let { Instant.ofEpochSecond(it) },
            quantization = quantization,
            parameterSize = parameterSize,
        )
    }

    // Parse errors and unaccepted versions both yield null.
    private fun decode(text: String): Entry? = runCatching { json.decodeFromString<Entry>(text) }
        .getOrNull()
        ?.takeIf { serves(it) }

    private fun read(key: Key): Entry? {
        val file = fileFor(key) ?: return null
        if (!file.isFile) return null
        val text = runCatching { file.readText() }.getOrNull() ?: return null
        return decode(text)
    }

    private fun write(entry: Entry, key: Key) {
        val dir = directory ?: return
        val file = fileFor(key) ?: return
        val failure = runCatching {
            dir.mkdirs()
            // The JSON goes to a temporary file that is then renamed over the target, so when the
            // rename succeeds, readers never see partly written JSON.
            val tmp = File(dir, "${file.name}.tmp")
            tmp.writeText(json.encodeToString(entry))
            // If the first rename fails, the target is deleted and the rename is tried once more.
            if (!tmp.renameTo(file)) {
                file.delete()
                tmp.renameTo(file)
            }
        }.exceptionOrNull()
        // Save failures are only logged, and the in-memory entry is kept.
        failure?.let { System.err.println("[catalog] could not save ${key.endpoint}: $it") }
    }

    private fun pruneOtherScopes(key: Key) {
        // Callers hold the lock. loadAll makes stored but unread scopes visible so their files are
        // deleted too.
        loadAll()
        entries.keys
            .filter { it.endpoint == key.endpoint && it.scope != key.scope }
            .forEach { stale ->
                entries.remove(stale)
                fileFor(stale)?.delete()
            }
    }

    // File names are the SHA-256 hex of "endpoint|scope", giving a fixed-length name for any key;
    // a null directory gives null.
    private fun fileFor(key: Key): File? =
        directory?.let { File(it, "${hex("${key.endpoint}|${key.scope}")}.json") }

    companion object {

        const val CURRENT_VERSION = 2

        private val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

        /**
         * Version 1 entries are accepted unless their endpoint host is one that FireworksAdapter
         * handles; an endpoint that fails to parse passes a null host.
         */
        internal fun serves(entry: Entry): Boolean =
            entry.version == CURRENT_VERSION ||
                entry.version == 1 && !FireworksAdapter.handles(runCatching { URI(entry.endpoint).host }.getOrNull())

        /**
         * The when is exhaustive, so every new Source must be classed here as public or keyed.
         */
        fun listIsPublic(source: EndpointModelCatalog.Source): Boolean = when (source) {
            EndpointModelCatalog.Source.NVIDIA,
            EndpointModelCatalog.Source.NEAR_AI,
            EndpointModelCatalog.Source.OPEN_ROUTER -> true
            EndpointModelCatalog.Source.XAI,
            EndpointModelCatalog.Source.FIREWORKS,
            EndpointModelCatalog.Source.GENERIC -> false
        }

        /**
         * The key is trimmed before hashing, and a blank key gives "keyless". Only the first 16
         * hex characters of the digest are kept, so a scope is "scope-" followed by 16 hex
         * characters.
         */
        fun scopeHash(apiKey: String, salt: String): String =
            if (apiKey.trim().isEmpty()) "keyless" else "scope-" + hex("$salt|${apiKey.trim()}").take(16)

        /**
         * Produces 64 lowercase hex characters for any input.
         */
        fun hex(text: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(text.toByteArray())
                .joinToString("") { "%02x".format(it) }

        private fun isNearAI(p: Provider) = WhereProviderPresentation.liveCatalogSource(p) == EndpointModelCatalog.Source.NEAR_AI
    }
}
