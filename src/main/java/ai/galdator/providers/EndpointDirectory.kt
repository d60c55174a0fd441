package ai.galdator.providers

import java.io.File
import java.net.URI
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Live discovery of near.ai's published confidential endpoints from the public `GET /endpoints`
 * directory. A model listed there is routed directly to its confidential host instead of via a
 * relay provider.
 *
 * Routing-only and strictly additive: an unlisted model, a fetch failure, or a host that isn't
 * near.ai's own domain yields null, so the caller falls back to the relay path unchanged.
 */
class EndpointDirectory(
    /** Injectable; defaults to a live fetch of the directory. */
    private val fetch: suspend () -> Pair<Int, ByteArray>? = { liveFetch() },
    /**
     * Optional persistence — survives process death, so the next launch can serve hosts from disk
     * before the first network revalidate.
     */
    private val store: BytesStore? = null,
    /** The clock in wall-clock ms, injectable so TTL/backoff is deterministic in tests. */
    private val clockMs: () -> Long = { System.currentTimeMillis() },
) {
    // A content cache (canonical-model → host base URL) behind the injectable `fetch` seam that
    // fetches nothing until the first `directBase` call.
    private val lock = Mutex()
    private var cache: Map<String, String> = emptyMap() // lowercased canonical model → confidential base
    private var lastLoadMs: Long? = null             // when a SUCCESSFUL load completed (success TTL)
    private var lastFailureMs: Long? = null          // when the last fetch/parse FAILED (shorter BACKOFF)
    private val ttlMs = 3_600_000L                  // successful directory: refresh hourly
    private val failureTtlMs = 60_000L              // failed/absent fetch: back off, retry in ~1min (NOT an hour)

    /** The confidential host base URL for a canonical Near model id, or null → fall back to the relay. */
    suspend fun directBase(forModel: String): String? = lock.withLock {
        // Holding the mutex during the load means concurrent callers wait, and at most one fetch
        // runs at a time.
        loadIfNeeded()
        // Not in the live cache: fall back to the persisted snapshot.
        cache[forModel.lowercase()] ?: persistedBase(forModel)
    }

    /** Refreshes [cache] unless a fresh successful load or a recent failure makes that unnecessary. */
    private suspend fun loadIfNeeded() {
        val now = clockMs()
        // Skips only when the last success is under an hour old and the cache is non-empty; loaded
        // at t=0, a call at 3,599,999 ms reuses it and one at 3,600,000 refetches.
        if (lastLoadMs?.let { now - it < ttlMs } == true && cache.isNotEmpty()) return
        // After a failure, back off for [failureTtlMs] rather than the full TTL.
        lastFailureMs?.let { if (now - it < failureTtlMs) return }
        // Until a live revalidate fills the cache, serve hosts from the persisted snapshot.
        if (cache.isEmpty()) store?.load()?.let { parseDirectory(it)?.takeIf(Map<String, String>::isNotEmpty)?.let { d -> cache = d } }
        // This fetch still runs right after the cache is seeded from the store, so disk hosts
        // serve only when this call fails.
        val result = fetch()
        // Treat a null result (transport error), a non-200 response, and an undecodable or empty
        // directory as a failure: record `lastFailureMs` (the 60s backoff above) and return.
        val d = result?.takeIf { it.first == 200 }?.let { parseDirectory(it.second) }
            ?.takeIf { it.isNotEmpty() } ?: run { lastFailureMs = clockMs(); return }
        cache = d
        lastLoadMs = clockMs()
        lastFailureMs = null
        // Only after a successful live load are the bytes persisted and the shared snapshot updated.
        store?.save(result!!.second)
        rememberPersisted(d)
    }

    /** Byte persistence for the directory snapshot. */
    interface BytesStore {
        fun load(): ByteArray?
        fun save(data: ByteArray)
    }

    /** Production [BytesStore] over one cache file via an atomic publish (tmp-write + rename). */
    class FileStore(private val file: File) : BytesStore {
        override fun load(): ByteArray? = if (file.exists()) file.readBytes() else null
        override fun save(data: ByteArray) {
            file.parentFile?.mkdirs()
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeBytes(data)
            // A rename onto an existing file can fail on some platforms, so the old file is
            // deleted and the rename retried.
            if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
        }
    }

    @Suppress("unused")
    @Serializable private data class Directory(val endpoints: List<Endpoint>) {
        @Serializable data class Endpoint(val domain: String, val models: List<String> = emptyList())
    }

    companion object {
        const val DIRECTORY_URL = "https://completions.near.ai/endpoints"

        /** Parses the directory JSON into lowercased model → confidential base URL; null if undecodable. */
        fun parseDirectory(data: ByteArray): Map<String, String>? {
            // Decode failure gives null, while an empty endpoint list gives an empty map, which
            // callers also treat as a failure.
            val dir = runCatching { json.decodeFromString<Directory>(data.decodeToString()) }.getOrNull() ?: return null
            val map = mutableMapOf<String, String>()
            for (endpoint in dir.endpoints) {
                val host = confidentialHost(endpoint.domain) ?: continue  // must be near.ai's own confidential domain
                for (model in endpoint.models) map[model.lowercase()] = "$host/v1"
            }
            return map
        }

        /** A confidential host base URL, or null when it's not plain https://host (then that model stays on the relay). */
        fun confidentialHost(domain: String): String? {
            // Without a scheme, URI would parse a bare domain as a path with no host, so https is
            // assumed.
            val raw = if ("://" in domain) domain else "https://$domain"
            val u = runCatching { URI(raw) }.getOrNull() ?: return null
            if (u.scheme?.lowercase() != "https") return null
            // -1 means no port was written, so even an explicit ":443" is rejected.
            if (u.port != -1) return null // no explicit port — https default only
            // A lone trailing slash counts as no path.
            if (u.rawPath?.isNotEmpty() == true && u.rawPath != "/") return null // no path from the directory
            if (u.rawQuery != null || u.rawFragment != null || u.rawUserInfo != null) return null // no query, fragment or user-info
            val host = u.host ?: return null
            // Only near.ai's own domains are direct-routable; any other host falls back to the relay.
            if (EndpointModelCatalog.Source.resolve(host) != EndpointModelCatalog.Source.NEAR_AI) return null
            return "https://$host"
        }

        /**
         * Unknown directory fields are ignored so new keys don't break decoding.
         */
        private val json = Json { ignoreUnknownKeys = true }

        // Lazy: constructs no client until the first fetch.
        private val liveClient by lazy { GaldatorHttp.client() }

        // ── Persisted directory (the disk snapshot) ────────────────────────────────
        // Model → host. null until loaded from a configured store; an unreadable store parses to `{}` (not null) so we don't re-hit it.
        private var persisted: Map<String, String>? = null
        private var persistedStore: BytesStore? = null

        private val persistedLock = Any()

        /** A host for `forModel`, parsed once from the disk snapshot. */
        fun persistedBase(forModel: String): String? = synchronized(persistedLock) {
            if (persisted == null) {
                // A missing or undecodable store becomes an empty map, so it is read at most once;
                // with no store configured, `persisted` stays null and this re-checks on every
                // call.
                persistedStore?.let { s -> persisted = s.load()?.let { parseDirectory(it) } ?: emptyMap() }
            }
            persisted?.get(forModel.lowercase())
        }

        /** Point disk persistence at [store]; `null` disables it. Resets the in-memory snapshot so it re-reads. */
        fun configurePersistence(store: BytesStore?) {
            synchronized(persistedLock) { persistedStore = store; persisted = null }
        }

        /** A freshly-validated snapshot becomes live only after its 2xx success; a failed revalidate keeps the previous good snapshot. */
        fun rememberPersisted(d: Map<String, String>) {
            // Replaces the snapshot even when no store is configured.
            synchronized(persistedLock) { persisted = d }
        }

        /** Clears the in-memory snapshot and its store. */
        fun resetPersisted() {
            synchronized(persistedLock) { persisted = null; persistedStore = null }
        }

        /** Live fetch: GET [DIRECTORY_URL]. Returns (status, body) or null on transport error. */
        private suspend fun liveFetch(): Pair<Int, ByteArray>? = withContext(Dispatchers.IO) {
            val request = Request.Builder().url(DIRECTORY_URL).get().build()
            // newBuilder shares the base client's pool, and the 15s timeout bounds the whole call,
            // including reading the body.
            val client = liveClient.newBuilder().callTimeout(15, TimeUnit.SECONDS).build()
            runCatching {
                client.newCall(request).execute().use { it.code to it.body.bytes() }
            }.getOrNull()
        }
    }
}
