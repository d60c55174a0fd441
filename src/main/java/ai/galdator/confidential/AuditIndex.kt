package ai.galdator.confidential

import ai.galdator.providers.GaldatorHttp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The published audits index.
 *
 * One index.json maps images, compose-manifest files, measured compose hashes
 * and OS image hashes to their public audit pages, and carries per-page
 * verdicts, verdict classes, findings and exposure. Every lookup runs against
 * the in-memory index only; [loadIfNeeded] fetches it with ETag revalidation
 * and a 1h TTL, optionally persisted through [Store].
 */
class AuditIndex(

    fixedIndex: Index? = null,
    private val fetch: suspend (ifNoneMatch: String?) -> Reply = { etag -> liveFetch(etag) },
    /** Disk persistence; null keeps the index in memory only. */
    private val store: Store? = null,
    // When true, loadIfNeeded never loads anything.
    private val skipLive: Boolean = false,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    /** One index fetch's outcome. */
    class Reply(val status: Int, val body: ByteArray, val etag: String? = null) {}

    /** Disk persistence for the index body and its fetch metadata. */
    interface Store {
        fun loadFetchedAtMs(): Long?

        fun loadIndex(): ByteArray?

        fun save(index: ByteArray, fetchedAtMs: Long)

        /**
         * The default null means refresh never sends If-None-Match.
         */
        fun loadETag(): String? = null

        fun saveETag(etag: String?) {}

        fun touch(fetchedAtMs: Long) {}

        /** Drop the persisted index. */
        fun clear() {}
    }

    @Serializable
    data class SourceRef(val repo: String, val commit: String)

    @Serializable
    data class Project(val name: String, val repo: String, val status: String)

    @Serializable
    data class Finding(
        val severity: String,
        val deployed: String? = null,
        val qualifier: String? = null,
        val title: String,
        val anchor: String,
    )

    /** Exposure metadata for an audit page. */
    @Serializable
    data class Exposure(val summary: String, @SerialName("scope_kind") val scopeKind: String? = null, val services: List<String>? = null)

    /**
     * The published index.json. Unknown keys are ignored (ignoreUnknownKeys).
     * `schema`, `images`, `manifests` and `measured` are required.
     */
    @Serializable
    data class Index(
        val schema: Int,
        val images: Map<String, List<String>>,
        /** Image ref -> bare digest -> source repo and commit. */
        val sources: Map<String, Map<String, SourceRef>>? = null,
        /** Image ref -> project metadata. */
        val projects: Map<String, Project>? = null,
        /** Image ref -> tags that have a tag audit page. */
        val tagAudits: Map<String, List<String>>? = null,
        /** Manifest-file path (`<org>/<repo>/<path>`) -> bare file SHAs that have a page. */
        val manifests: Map<String, List<String>>,
        /** Bare compose-manifest hashes with a measured audit. */
        val measured: List<String>,
        /** Bare OS image hashes with an audit. */
        val os: List<String>? = null,
        /** Audit-page path (relative to [WEB_BASE]) -> verdict label. */
        val verdicts: Map<String, String>? = null,
        val updated: String? = null,
        /** Audit-page path -> raw verdict class. */
        val verdictClass: Map<String, String>? = null,
        /** Audit-page path -> findings. */
        val findings: Map<String, List<Finding>>? = null,
        val checked: Map<String, String>? = null,
        /** Audit-page path -> exposure metadata. */
        val exposure: Map<String, Exposure>? = null,
    )
    /** A titled link to a source repo at a commit. */
    data class SourceLink(val title: String, val url: String) {}

    data class ProjectPointer(
        val name: String,
        val repo: String,
        val status: String,
        val url: String,
    ) {}

    fun isFreshForEveryday(): Boolean {
        // Uses loadedAtMs, not lastLoadMs, so a fixed index with no load time is never fresh here.
        // The limit is 604,800,000 ms (7 days).
        val loaded = loadedAtMs ?: return false
        return index != null && nowMs() - loaded < EVERYDAY_MAX_AGE_MS
    }

    private fun clearCache() {
        index = null
        loadedAtMs = null
        lastLoadMs = null
        // Also drops the persisted copy, so the next load cannot repaint it from disk.
        store?.clear()
    }

    /** The audit page for an (image, digest) pair, or null when the index lists
     *  none. No I/O. */
    fun imageAuditURL(image: String, digest: String): String? {
        val idx = index ?: return null
        val ref = normalizedRef(image)
        val d = bareDigest(digest)

        if (idx.images[ref]?.contains(d) != true) return null

        // Example: ("nginx:1.25", "sha256:ab") gives
        // "$WEB_BASE/images/docker.io/library/nginx/sha256-ab.md".
        return "$WEB_BASE/images/$ref/sha256-$d.md"
    }

    /** [imageAuditURL], only when in scope and a digest is known. */
    fun scopedImageAuditURL(inScope: Boolean, image: String, digestFull: String?): String? =
        if (inScope && digestFull != null) imageAuditURL(image, digestFull) else null

    /** Source repo @ commit link for an (image, digest) pair, if the index has one. */
    fun imageSourceLink(image: String, digest: String): SourceLink? {
        val ref = normalizedRef(image)
        val source = index?.sources?.get(ref)?.get(bareDigest(digest)) ?: return null
        // The title shows the first 7 characters of the commit; the URL uses the full commit.
        return SourceLink(
            title = "${source.repo} @ ${source.commit.take(7)}",
            url = "https://github.com/${source.repo}/tree/${source.commit}",
        )
    }

    fun projectPointer(image: String): ProjectPointer? {
        val ref = normalizedRef(image)
        val project = index?.projects?.get(ref) ?: return null
        return ProjectPointer(
            name = project.name,
            repo = project.repo,
            status = project.status,
            url = "https://github.com/${project.repo}",
        )
    }

    /** Tag audit page for an image, if the index lists the tag. */
    fun tagAuditURL(image: String, tag: String): String? {
        val ref = normalizedRef(image)
        // The tag is matched and put into the URL exactly as given.
        if (index?.tagAudits?.get(ref)?.contains(tag) != true) return null
        return "$WEB_BASE/images/$ref/tag-$tag.md"
    }

    /** Audit page for a compose-manifest file path and file SHA, if that SHA is
     *  listed under that path. */
    fun manifestAuditURL(path: String, fileSha256: String): String? {
        val idx = index ?: return null
        val key = "$COMPOSE_REPO/$path"
        val d = bareDigest(fileSha256)

        if (idx.manifests[key]?.contains(d) != true) return null

        // Only ".yaml" is stripped: path "apps/x.yaml" with SHA d gives
        // "$WEB_BASE/manifests/nearai/cvm-compose-files/apps/x/sha256-d.md".
        return "$WEB_BASE/manifests/${stripYamlExtension(key)}/sha256-$d.md"
    }

    /** Measured audit page for a compose-manifest hash, or null when none is listed. */
    fun measuredAuditURL(composeHash: String): String? {
        val idx = index ?: return null
        val hash = bareDigest(composeHash)

        if (hash !in idx.measured) return null

        return "$WEB_BASE/manifests/measured/sha256-$hash.md"
    }

    /** Audit page for an OS image hash, if listed. */
    fun osAuditURL(osImageHash: String): String? {
        val idx = index ?: return null
        val hash = bareDigest(osImageHash)

        // An index with no os list matches nothing.
        if (hash !in (idx.os ?: return null)) return null

        return "$WEB_BASE/os/sha256-$hash.md"
    }

    /** The raw verdict label for an audit page URL. */
    fun verdict(url: String): String? {
        val path = pagePath(url) ?: return null
        return index?.verdicts?.get(path)
    }

    /** The verdict class for an audit page URL. */
    fun verdictClass(url: String): AuditVerdictClass? {
        val path = pagePath(url) ?: return null

        val raw = index?.verdictClass?.get(path) ?: return null

        return AuditVerdictClass.fromRaw(raw)
    }

    /** Summary of [exposure]. */
    fun exposureSummary(url: String): String? = exposure(url)?.summary

    /** Exposure metadata for an audit page URL. */
    fun exposure(url: String): Exposure? {
        val path = pagePath(url) ?: return null
        return index?.exposure?.get(path)
    }

    /** Findings listed for an audit page URL; empty when there are none. */
    fun findings(url: String): List<Finding> {
        val path = pagePath(url) ?: return emptyList()
        return index?.findings?.get(path) ?: emptyList()
    }

    fun loadIfNeeded(scope: CoroutineScope) {
        if (skipLive) return
        if (lastLoadMs != null && nowMs() - lastLoadMs!! < TTL_MS && index != null) return
        // The disk tier paints the last-known index instantly; a refresh still
        // runs unless that copy was fetched within the TTL.
        if (index == null) {
            val loaded = store?.loadIndex()?.let { decodeIndex(it) }
            if (loaded != null) {
                index = loaded
                loadedAtMs = store?.loadFetchedAtMs()
            }
            if (index != null) {
                // The TTL check above then measures from the disk copy's fetch time. When the
                // store has no time, this stays null and every call falls through to a refresh.
                lastLoadMs = loadedAtMs
                if (loadedAtMs != null && nowMs() - loadedAtMs!! < TTL_MS) return
            }
        }
        // At most one refresh runs at a time; the finally frees the slot even when the job fails
        // or is cancelled.
        if (loadJob != null) return
        loadJob =
            scope.launch {
                try {
                    refresh()
                } finally {
                    loadJob = null
                }
            }
    }

    private var loadJob: Job? = null

    suspend fun refresh() {
        // An ETag is sent only while an index is in memory, because a 304 is only usable with a
        // body already held. A 304 with no index falls through to the non-200 return below.
        val etag = if (index != null) store?.loadETag() else null
        val reply = try {
            fetch(etag)
        } catch (e: Throwable) {
            // Any fetch failure leaves the index, timestamps and store as they were.
            return
        }
        val now = nowMs()
        // A 304 renews freshness without rewriting the body; loadedAtMs bumps revision only if the
        // time actually changed.
        if (reply.status == 304 && index != null) {
            lastLoadMs = now
            loadedAtMs = now
            store?.touch(now)
            return
        }
        if (reply.status != 200) return
        // Checked before the full decoder: a parseable body declaring a different
        // schema clears the cached index.
        if (declaresOtherSchema(reply.body)) {
            // decodeIndex alone would return null for this body and leave the old index in place;
            // clearing also drops the persisted copy through Store.clear.
            clearCache()
            return
        }
        // A body that fails to decode is dropped and the current index stays.
        val decoded = decodeIndex(reply.body) ?: return
        index = decoded
        lastLoadMs = now
        loadedAtMs = now
        store?.save(reply.body, now)
        store?.saveETag(reply.etag)
    }

    private val _revision = kotlinx.coroutines.flow.MutableStateFlow(0)

    /** Bumps whenever the index or [loadedAtMs] changes. */
    val revision: kotlinx.coroutines.flow.StateFlow<Int> = _revision.asStateFlow()

    var loadedAtMs: Long? = null
        private set(value) {
            if (value != field) {
                field = value
                _revision.value += 1
            }
        }
    var index: Index? = fixedIndex
        private set(value) {
            // Always bumps revision, even when the same index is set again.
            field = value
            _revision.value += 1
        }
    // Long.MAX_VALUE keeps a fixed index from ever going stale; otherwise
    // lastLoadMs tracks the last load of `index`.
    private var lastLoadMs: Long? = if (fixedIndex != null) Long.MAX_VALUE else null

    companion object {
        /** Decodes an index body; null on a decode failure or a schema other than 1. */
        fun decodeIndex(data: ByteArray): Index? =
            runCatching { json.decodeFromString<Index>(data.decodeToString()) }
                .getOrNull()
                ?.takeIf { it.schema == 1 }

        /** True only when the body parses and declares a `schema` other than 1;
         *  corrupt JSON returns false. */
        internal fun declaresOtherSchema(body: ByteArray): Boolean = runCatching {
            val schema =
                (Json.parseToJsonElement(String(body, Charsets.UTF_8)) as? JsonObject)
                    ?.get("schema") as? JsonPrimitive
            val value = schema?.content?.toIntOrNull()
            // A missing or non-numeric schema counts as not different.
            value != null && value != 1
        }.getOrDefault(false)

        /**
         * Strips a trailing tag and adds the Docker Hub prefix so refs match index keys:
         * "nginx:1.25" -> "docker.io/library/nginx", "org/app:v1" -> "docker.io/org/app",
         * "ghcr.io/org/app:v1" -> "ghcr.io/org/app".
         */
        fun normalizedRef(image: String): String {
            var ref = image
            val colon = ref.lastIndexOf(':')

            if (colon >= 0) {
                val afterColon = ref.substring(colon)

                // A colon with a '/' after it is a registry port, not a tag, so
                // "localhost:5000/app" keeps it.
                if (!afterColon.contains('/')) ref = ref.substring(0, colon)
            }

            val firstSegment = ref.split('/').firstOrNull { it.isNotEmpty() } ?: ref
            // A dot or port in the first segment marks a registry host; any other first segment is
            // a Docker Hub name.
            val hasRegistry = firstSegment.contains('.') || firstSegment.contains(':')

            if (!hasRegistry) {
                val registry = "docker.io/"
                val library = if (ref.contains('/')) registry else "${registry}library/"

                ref = "$library$ref"
            }

            return ref
        }

        /** Drops a leading `sha256:`. */
        fun bareDigest(digest: String): String = digest.removePrefix("sha256:")

        fun stripYamlExtension(path: String): String = path.removeSuffix(".yaml")

        /** The path *after* [WEB_BASE], for matching an audit-page URL back
         *  to the index. Null when the URL is outside [WEB_BASE]. */
        fun pagePath(url: String): String? = url.takeIf { it.startsWith("$WEB_BASE/") }?.removePrefix("$WEB_BASE/")

        /** Where the index is fetched from. */
        const val INDEX_URL = "https://audits.example/raw/main/index.json"
        /**
         * 3,600,000 ms.
         */
        private const val TTL_MS = 1 * 60 * 60 * 1000L
        /** How long after the last load the index counts as fresh for
         *  [isFreshForEveryday]. */
        const val EVERYDAY_MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000

        /** Web base for every audit-page URL. */
        const val WEB_BASE = "https://audits.example/blob/main"
        /** The compose-manifest org/repo, prefixed to manifest paths to form index keys. */
        private const val COMPOSE_REPO = "nearai/cvm-compose-files"

        /** Process-wide shared instance; may be reassigned at wiring. */
        @Volatile
        var shared: AuditIndex = AuditIndex()

        private val json = Json { ignoreUnknownKeys = true }
        /**
         * Built on the first live fetch; the 15 s call timeout bounds the whole request.
         */
        internal val client: okhttp3.OkHttpClient by lazy {
            GaldatorHttp
                .builder()
                .callTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                .build()
        }

        /**
         * OkHttp's execute blocks, so the call runs on the IO dispatcher; use closes the response
         * on every path.
         */
        internal suspend fun liveFetch(ifNoneMatch: String?): Reply = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            val builder =
                okhttp3.Request
                    .Builder()
                    .url(INDEX_URL)
            if (ifNoneMatch != null) builder.header("If-None-Match", ifNoneMatch)
            val response = client.newCall(builder.build()).execute()

            // A 304 reply carries no ETag, so refresh never overwrites the stored one on a 304.
            response.use { http ->
                if (http.code == 304) return@use Reply(304, ByteArray(0), null)

                // Any status other than 200 gets an empty body. A 200 with no body yields empty
                // bytes, which then fail to decode.
                val body =
                    if (http.code ==
                        200
                    ) {
                        http.body?.bytes() ?: ByteArray(0)
                    } else {
                        ByteArray(0)
                    }

                Reply(http.code, body, http.header("ETag"))
            }
        }
    }
}
