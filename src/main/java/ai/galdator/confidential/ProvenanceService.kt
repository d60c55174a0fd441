package ai.galdator.confidential

import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Fetches the GitHub attestations that are a container image's signed SLSA provenance and
 * hands them to [ProvenanceVerifier]; also fetches compose files, checking the model layer's
 * against its attested SHA-256 hash. It owns the GitHub fetches, retries, rate-limit
 * handling and the re-check TTLs.
 */
class ProvenanceService(
    val verifier: ProvenanceVerifier = ProvenanceVerifier(),
    internal val http: ProvenanceHttp = OkHttpProvenanceHttp(),
    /** Holds verified per-image answers and index lookups, so a repeat check is fast. */
    internal val cache: ProvenanceCacheStore = InMemoryProvenanceCacheStore(),
    /** Digests that already had their one upgrade pass in [verify] (process-wide by default). */
    private val upgradeAttempted: MutableSet<String> = globalUpgradeAttempted,
    /** Recent fetch misses, for the re-check TTL (process-wide by default). */
    private val recentMisses: MutableMap<String, Long> = globalRecentMisses,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val sleepMs: suspend (Long) -> Unit = { delay(it) },
    private val log: (String) -> Unit = {},
    /** Where the compose fetches run. */
    private val io: CoroutineDispatcher = Dispatchers.IO) {

    internal val composeBodies = ConcurrentHashMap<String, ByteArray>()

    /**
     * Fetches the model layer's compose file from its exact pinned commit, returning its
     * body ONLY if its SHA-256 matches [expectedSha256].
     */
    suspend fun fetchModelLayerManifest(path: String, commit: String,
        expectedSha256: String): ModelLayerFetch {

        // The commit is part of the URL, so the body comes from that exact revision.
        val url = "https://raw.githubusercontent.com/$MODEL_LAYER_COMPOSE_REPO/$commit/$path"
        return try {
            val response = http.get(url, emptyMap())
            // On a non-200 status, no hash is computed or logged.
            if (response.status != 200) return ModelLayerFetch.FetchFailed
            // The hash covers the raw bytes. The body is decoded to text only after it matches.
            val fetched = sha256Hex(response.body)
            // Lowercased so the comparison doesn't depend on the letter case of the attested hash.
            val expected = expectedSha256.lowercase()
            if (fetched != expected) {
                log("model-layer compose hash mismatch: attested $expectedSha256 got $fetched")
                return ModelLayerFetch.HashMismatch(expected = expectedSha256.lowercase(),
                    got = fetched)
            }
            ModelLayerFetch.Verified(String(response.body, Charsets.UTF_8))
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            ModelLayerFetch.FetchFailed
        }
    }

    /** Fetches compose file [file] at [commit] within [budget], on [io]. */
    suspend fun fetchComposeFile(commit: String, file: String,
        budget: FetchBudget = FetchBudget()): ComposeFileFetch =
        withContext(io) { fetchComposeFileBlock(commit, file, budget) }

    /** Fetches a host launch's compose body within [budget], on [io]. */
    suspend fun fetchComposeBody(source: DeployLog.Source,
        budget: FetchBudget = FetchBudget()): String? =
        withContext(io) { fetchComposeBodyBlock(source, budget) }

    /** Verifies the images named in one compose manifest (convenience over [verifyManifests]). */
    suspend fun verifyManifest(manifest: String): ManifestProvenance =
        verifyManifests(listOf("" to manifest))

    /**
     * Verifies every NEAR AI image across [manifests], one at a time, each going through
     * [verify]'s cache/TTL; the other images are reported as unattestable.
     */
    suspend fun verifyManifests(manifests: List<Pair<String, String>>): ManifestProvenance =
        withContext(VerifyWork.dispatcher) { verifyManifestsHere(manifests) }

    private suspend fun verifyManifestsHere(
        manifests: List<Pair<String, String>>): ManifestProvenance {

        val images = ProvenanceParsing.imageRefs(manifests)
        val attestable = images.filter { ProvenanceParsing.isNearAIImage(it.image) }
        val unattestable = images.filterNot { ProvenanceParsing.isNearAIImage(it.image) }
        // With no attestable images the result is Incomplete, never AllVerified, even when the
        // manifests name no images at all.
        if (attestable.isEmpty()) {
            return ManifestProvenance.Incomplete(verified = emptyList(),
                failures = emptyList(), thirdParty = unattestable)
        }
        val verified = mutableListOf<ImageRef>()
        val unverified = mutableListOf<ProvenanceFailure>()
        for (image in attestable) {
            val outcome = verify(image)
            if (outcome is ImageProvenance.Verified) {
                // The verified entry carries the repository, ref and commit from the verification,
                // not from the manifest.
                verified += image.copy(sourceRepo = outcome.repositoryURL,
                    sourceRef = outcome.sourceRef, sourceCommit = outcome.sourceCommit)
            } else {
                unverified += ProvenanceFailure(image, outcome)
            }
        }
        // AllVerified requires at least one attestable image and no failures.
        return if (unverified.isEmpty()) ManifestProvenance.AllVerified(verified, unattestable)
        else ManifestProvenance.Incomplete(verified, unverified, unattestable)
    }

    /**
     * Verifies one image. A **verified ("Safe") image is final** and never downgraded.
     * For a cached verification with neither a source ref nor a source commit, ONE more
     * [fetchAndVerify] pass is made per digest, and its result is kept only if it verifies.
     */
    suspend fun verify(image: ImageRef): ImageProvenance {
        val cached = cachedVerification(image.digest)
        if (cached == null) {
            // The miss memory is consulted only when there is no cached answer, so a cached
            // Verified is never hidden by a later 404.
            if (recentlyMissed(image.digest)) {
                return ImageProvenance.Unverified(ImageProvenance.Reason.FetchFailed(
                    "GitHub attestations HTTP 404 (asked within the hour)"))
            }
            return fetchAndVerify(image)
        }
        if (cached !is ImageProvenance.Verified) return cached
        // Already safe. Safety never downgrades, but an entry with no source ref or
        // commit gets one upgrade pass per digest ([upgradeAttempted]).
        if (cached.sourceRef != null || cached.sourceCommit != null) return cached
        // The gate is claimed before the fetch, so a failed pass is not retried. Concurrent
        // callers sharing the set also get one pass per digest between them, even across services
        // that share the process-wide set.
        if (!upgradeAttempted.add(image.digest)) return cached
        val upgraded = fetchAndVerify(image)
        // A non-Verified upgrade result is dropped and the cached answer is returned, so a Safe
        // image never turns unverified.
        return if (upgraded is ImageProvenance.Verified) upgraded else cached
    }

    /**
     * `true` within an hour of asking and getting a 404 for this digest, so re-checks go
     * quiet.
     */
    fun recentlyMissed(digest: String): Boolean {
        // This locks the map itself, which is the mutex Collections.synchronizedMap uses, so the
        // read, age check and remove happen as one step.
        synchronized(recentMisses) {
            val at = recentMisses[digest] ?: return false
            // For example, a miss at t is still quiet at t+59 min. At t+60 min it is dropped and
            // the digest is asked about again.
            if (nowMs() - at < MISS_TTL_MS) return true
            recentMisses.remove(digest)
            return false
        }
    }

    /**
     * The GitHub-attestations path: fetch the SLSA attestation from the image's repos
     * (falling back to its linux/amd64 index for [INDEX_REPOS]), verify it, and cache a
     * Verified answer. A 404 miss is remembered in [recentMisses]; other failures are
     * returned without being remembered ("couldn't reach GitHub" is not "not signed").
     */
    private suspend fun fetchAndVerify(image: ImageRef): ImageProvenance {
        val repos = ProvenanceParsing.githubRepos(image.image)
        // Try each candidate repository's attestations in turn.
        if (repos.isEmpty()) return ImageProvenance.Unverified(
            ImageProvenance.Reason.FetchFailed("no GitHub repo for image ${image.image}"))
        for (repo in repos) {
            // The first repo that returns Found decides the result. A Transient result stops the
            // search at once, so a throttled repo is never taken as a miss. Only NotFound moves on
            // to the next repo.
            when (val fetch = fetchAttestation(repo, image.digest)) {
                is AttestationFetch.Found -> {
                    val outcome = verifier.verify(fetch.data, image.digest)
                    // Only Verified results are cached, so any failure is re-checked on the next
                    // call.
                    if (outcome is ImageProvenance.Verified) cacheVerification(image.digest, outcome)
                    return outcome
                }
                is AttestationFetch.Transient -> return ImageProvenance.Unverified(
                    ImageProvenance.Reason.FetchTransient(fetch.reason))
                AttestationFetch.NotFound -> Unit
            }
        }
        // No attestation at the manifest digest in any repo. For the index repos,
        // find the linux/amd64 image index this digest belongs to and verify
        // through that index's attestations.
        if (dockerHubRepo(image.image) in ProvenanceService.INDEX_REPOS) {
            when (val resolved = resolveIndex(image)) {
                is IndexLookup.Found -> {
                    val outcome = verifyThroughIndex(image, resolved.indexDigest, repos)
                    // Null means no repo held attestations for the index, so the search falls
                    // through and is recorded as a 404 miss.
                    if (outcome != null) return outcome
                }
                is IndexLookup.Inconclusive -> return ImageProvenance.Unverified(
                    ImageProvenance.Reason.FetchTransient(resolved.why,
                        ImageProvenance.TransientSource.DOCKER_HUB))
                IndexLookup.NotFound -> Unit
            }
        }
        // This is reached only when every repo answered NotFound and the index path found nothing.
        // Transient and Inconclusive results return earlier, so they are never remembered as
        // misses.
        synchronized(recentMisses) { recentMisses[image.digest] = nowMs() }
        return ImageProvenance.Unverified(ImageProvenance.Reason.FetchFailed(
            "GitHub attestations HTTP 404"))
    }

    /** A cached manifest-digest -> the launcher's linux/amd64 index, if the resolve ran before. */
    fun cachedIndex(childDigest: String): String? {
        val fields = cache.load()[INDEX_KEY + childDigest]
        return fields?.firstOrNull()
    }

    sealed interface IndexLookup {
        data class Found(val indexDigest: String) : IndexLookup
        data class Inconclusive(val why: String) : IndexLookup
        data object NotFound : IndexLookup
    }

    /**
     * Finds the linux/amd64 image index on Docker Hub that holds [image]'s manifest digest:
     * checks [FIRST_TAGS], then up to [MAX_TAGS] other tags. A hit is cached under
     * [INDEX_KEY]; a clean miss is cached under [NO_INDEX_KEY] for [NO_INDEX_TTL_MS].
     */
    private suspend fun resolveIndex(image: ImageRef): IndexLookup {
        // The lowercased digest is used for both the cache keys and the comparison against the
        // index's entries.
        val child = image.digest.lowercase()
        val cachedIndex = cachedIndex(child)
        if (cachedIndex != null) return IndexLookup.Found(cachedIndex)
        // The miss time is stored as an epoch-ms string. A value that doesn't parse counts as no
        // recorded miss.
        val missedAt = cache.load()[NO_INDEX_KEY + child]?.firstOrNull()?.toLongOrNull()
        // A noindex entry at t suppresses registry lookups until t+24 h.
        if (missedAt != null && nowMs() - missedAt < NO_INDEX_TTL_MS) return IndexLookup.NotFound
        val repo = dockerHubRepo(image.image)?.takeIf { it in INDEX_REPOS }
            ?: return IndexLookup.NotFound

        // A failed request, a non-200 status or a missing token all give Inconclusive rather than
        // NotFound, so no noindex entry is cached.
        val token = runCatching {
            val response = http.get(
                "https://auth.docker.io/token?service=registry.docker.io&scope=repository:$repo:pull",
                emptyMap())
            if (response.status == 200) {
                (Json.parseToJsonElement(response.body.decodeToString()) as? JsonObject)
                    ?.get("token")?.jsonPrimitive?.contentOrNull
            } else null
        }.getOrElse {
            if (it is CancellationException) throw it
            // runCatching catches CancellationException too, so it is rethrown here to keep
            // cancellation working.
            null
        } ?: return IndexLookup.Inconclusive("couldn't get a registry token")

        val headers = mapOf("Authorization" to "Bearer $token",
            "Accept" to "application/vnd.oci.image.index.v1+json")
        val seen = HashSet<String>()
        // Set when some tag couldn't be read, so a miss isn't conclusive.
        var unreadable = false

        // The index digest behind [tag] if that index lists this image's digest.
        suspend fun check(tag: String): String? {
            val head = try {
                http.head("https://registry-1.docker.io/v2/$repo/manifests/$tag", headers)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                unreadable = true
                return null
            }
            // A 404 means the tag doesn't exist, which is an ordinary miss and not an unreadable
            // tag.
            if (head.status == 404) return null
            val index = head.headers["docker-content-digest"]
                ?.takeIf { head.status == 200 && it.startsWith("sha256:") }
                ?.removePrefix("sha256:")?.lowercase()
            if (index == null) {
                unreadable = true
                return null
            }
            // When several tags point at one index, it is fetched once. A repeat returns null
            // without marking the lookup unreadable.
            if (!seen.add(index)) return null
            val response = try {
                http.get("https://registry-1.docker.io/v2/$repo/manifests/sha256:$index", headers)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                unreadable = true
                return null
            }
            if (response.status != 200) {
                unreadable = true
                return null
            }
            return if (ImageIndexResolution.check(response.body, index, child) is BindingCheck.Verified)
                index else null
        }

        fun found(index: String): IndexLookup {
            // A hit is cached under index:, which a cacheVerification prune keeps.
            cache.save(cache.load() + (INDEX_KEY + child to listOf(index)))
            log("provenance: ${image.image} ${child.take(8)} \u2192 its linux/amd64 index ${index.take(8)}")
            return IndexLookup.Found(index)
        }

        // The usual tags are tried first, so the common case needs no tag listing.
        for (tag in FIRST_TAGS) {
            val index = check(tag)
            if (index != null) return found(index)
        }
        val tags = try {
            val response = http.get("https://registry-1.docker.io/v2/$repo/tags/list", headers)
            if (response.status == 200) {
                ((Json.parseToJsonElement(response.body.decodeToString()) as? JsonObject)
                    ?.get("tags") as? JsonArray)
                    ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            } else null
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        } ?: return IndexLookup.Inconclusive("couldn't list the launcher's tags")

        // The sort is lexicographic, so "v9" is checked before "v10". FIRST_TAGS are dropped
        // before the 200-tag cap, so they never use up a slot.
        for (tag in tags.sortedDescending().filterNot { it in FIRST_TAGS }.take(MAX_TAGS)) {
            val index = check(tag)
            if (index != null) return found(index)
        }
        // If any tag could not be read, the lookup is Inconclusive and nothing is cached. A
        // noindex entry is written only when every checked tag was read.
        if (unreadable) return IndexLookup.Inconclusive("some tags couldn't be read")
        cache.save(cache.load() + (NO_INDEX_KEY + child to listOf(nowMs().toString())))
        return IndexLookup.NotFound
    }

    /** Fetches any of [repos]' stored attestations for [indexDigest] and verifies them,
     * requiring this project's own builder ([signedByItsBuilder]). Returns the verdict
     * from the first repo that has any, null when none has any. */
    private suspend fun verifyThroughIndex(image: ImageRef, indexDigest: String,
        repos: List<String>): ImageProvenance? {

        for (repo in repos) {
            when (val fetch = fetchAttestation(repo, indexDigest)) {
                is AttestationFetch.Found -> {
                    // The index path is stricter than the direct path: only this project's own
                    // builder is accepted.
                    val outcome = ProvenanceService.signedByItsBuilder(
                        verifier.verify(fetch.data, indexDigest))
                    if (outcome is ImageProvenance.Verified) {
                        // The result is cached under the image's own digest, not the index digest,
                        // so the next verify(image) is a cache hit and skips the index resolve.
                        cacheVerification(image.digest, outcome)
                        log("provenance: ${image.image} ${image.digest.take(8)} " +
                            "attested via its linux/amd64 index ${indexDigest.take(8)}")
                    }
                    return outcome
                }
                is AttestationFetch.Transient -> return ImageProvenance.Unverified(
                    ImageProvenance.Reason.FetchTransient(fetch.reason))
                AttestationFetch.NotFound -> Unit
            }
        }
        return null
    }

    /**
     * The Docker Hub repo ("namespace/name") for an image reference, or null when
     * it isn't a Docker Hub image (so there's no index fallback).
     */
    private fun dockerHubRepo(image: String): String? {
        // For example, "nearaidev/compose-manager-launcher" is returned as is, "docker.io/a/b"
        // gives "a/b", and "ghcr.io/a/b" gives null.
        val parts = image.split('/')
        return when {
            // "namespace/name": an implicit Docker Hub reference.
            parts.size == 2 && !parts[0].contains('.') -> image
            // "docker.io/namespace/name" or "index.docker.io/namespace/name".
            parts.size == 3 && (parts[0] == "docker.io" || parts[0] == "index.docker.io") ->
                "${parts[1]}/${parts[2]}"
            else -> null
        }
    }

    private sealed interface AttestationFetch {
        class Found(val data: ByteArray) : AttestationFetch
        data object NotFound : AttestationFetch
        data class Transient(val reason: String) : AttestationFetch
    }

    /**
     * The raw attestations-API JSON for [repo]+[digest] or why not. A 404 gets ONE retry
     * after a short pause. Nothing is cached here.
     */
    private suspend fun fetchAttestation(repo: String, digest: String): AttestationFetch {
        val url = "https://api.github.com/repos/$repo/attestations/sha256:$digest"
        val headers = mapOf(
            "Accept" to "application/vnd.github+json",
            "X-GitHub-Api-Version" to "2022-11-28")
        return try {
            var attempt = 0
            // At most two requests are made. A first 404 waits 1.5 s and retries, and a second 404
            // is NotFound.
            while (attempt < 2) {
                val response = http.get(url, headers)
                when (response.status) {
                    200 -> return AttestationFetch.Found(response.body)
                    404 -> {
                        // A 404 with no rate limit left is GitHub throttling, not a
                        // missing attestation: report it as transient.
                        val h = response.headers
                        // This is checked on each 404 before the retry, so a throttled 404 is
                        // never retried.
                        val throttled = h["x-ratelimit-remaining"] == "0"
                        if (throttled)
                            return AttestationFetch.Transient("GitHub attestations HTTP 404 under rate limit")
                        if (attempt != 0) return AttestationFetch.NotFound
                        sleepMs(1500)
                        attempt++
                        continue
                    }
                }
                // Any status other than 200 or 404 is Transient and is not retried.
                return AttestationFetch.Transient("GitHub attestations HTTP ${response.status}")
            }
            AttestationFetch.NotFound
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // When the exception has no message, its toString() is used so the reason is never
            // empty.
            AttestationFetch.Transient(e.message ?: e.toString())
        }
    }

    /** A cached prior verification for [digest], if any. */
    fun cachedVerification(digest: String): ImageProvenance? =
        cache.load()[digest]?.let { fields ->
            when (fields.size) {
                // This layout must match what cacheVerification writes. Empty strings read back as
                // null, so an entry stored with no ref or commit gets the upgrade pass in verify.
                5 -> {
                    // [url, identity, ref, commit, transparencyLogChecked]
                    ImageProvenance.Verified(
                        repositoryURL = fields[0],
                        workflowIdentity = fields[1],
                        sourceRef = fields[2].ifEmpty { null },
                        sourceCommit = fields[3].ifEmpty { null },
                        transparencyLogChecked = fields[4] == "true")
                }
                // Three-field entries: [url, identity, transparencyLogChecked], with
                // no source ref or commit.
                3 -> ImageProvenance.Verified(
                    repositoryURL = fields[0],
                    workflowIdentity = fields[1],
                    sourceRef = null,
                    sourceCommit = null,
                    transparencyLogChecked = fields[2] == "true")
                else -> null
            }
        }

    /** Caches a Verified result so the verified set survives a restart. */
    fun cacheVerification(digest: String, outcome: ImageProvenance) {
        // Anything other than Verified is ignored, so failures never reach the store.
        if (outcome !is ImageProvenance.Verified) return
        val cached = cache.load() +
            (digest to listOf(outcome.repositoryURL, outcome.workflowIdentity,
                outcome.sourceRef.orEmpty(), outcome.sourceCommit.orEmpty(),
                if (outcome.transparencyLogChecked) "true" else "false"))

        // Keep the store bounded: past the limit, only this verification and the
        // index entries are kept.
        if (cached.size > MAX_CACHED_VERIFICATIONS) {
            // Past 64 entries, every other verification is dropped, not just the oldest. Index and
            // noindex entries count toward the limit but always survive a prune.
            val pruned = LinkedHashMap<String, List<String>>()

            cached.forEach { (key, value) ->
                if (key == digest || key.startsWith(INDEX_KEY) || key.startsWith(NO_INDEX_KEY)) {
                    pruned[key] = value
                }
            }

            cache.save(pruned)
            return
        }

        cache.save(cached)
    }

    companion object {
        /** The workflow identity this project's own images must be signed by. */
        const val BUILDER = "https://github.com/nearai/compose-manager/" +
            ".github/workflows/build.yml@refs/heads/master"

        const val BUILDER_REPOSITORY = "https://github.com/nearai/compose-manager"

        /** The source ref a verified build of this project's images must come from. */
        const val BUILDER_REF = "refs/heads/master"

        /** The process-wide upgrade gate default-constructed services share; instances
         * that inject their own set stay isolated. */
        private val globalUpgradeAttempted: MutableSet<String> =
            Collections.synchronizedSet(HashSet())

        /** The process-wide miss memory, shared the same way. */
        private val globalRecentMisses: MutableMap<String, Long> =
            Collections.synchronizedMap(HashMap())

        /** The shared process-wide [ProvenanceService]. */
        @Volatile
        var default: ProvenanceService = ProvenanceService()

        /** Docker Hub repos whose images may be verified through their linux/amd64 image
         * index (see [fetchAndVerify]). */
        val INDEX_REPOS = setOf("nearaidev/compose-manager-launcher")

        /** Tags checked for the index before the full tag list is read. */
        val FIRST_TAGS = listOf("prod", "latest")

        /** The most further tags (in descending order) checked for the index. */
        const val MAX_TAGS = 200

        /** How long a 404 for a digest is remembered before it's asked again: one hour. */
        const val MISS_TTL_MS = 60L * 60L * 1000L

        /** How long finding no index for a digest is remembered before the registry is
         * asked again: 24 hours. */
        const val NO_INDEX_TTL_MS = 24L * 60L * 60L * 1000L

        /** Cache size past which [cacheVerification] prunes the store. */
        private const val MAX_CACHED_VERIFICATIONS = 64

        /**
         * These prefixes keep index lookups from colliding with bare-digest verification keys in
         * the same store.
         */
        const val INDEX_KEY = "index:"
        const val NO_INDEX_KEY = "noindex:"

        const val COMPOSE_FILE_KEY = "composefile2:"

        /**
         * Keeps a Verified [outcome] only if it was signed by this project's own builder
         * ([BUILDER] in [BUILDER_REPOSITORY] at [BUILDER_REF]); any other identity becomes
         * Unverified, as another NEAR AI build or as untrusted.
         */
        fun signedByItsBuilder(outcome: ImageProvenance): ImageProvenance {
            // All three must match. A null sourceRef also fails, since it can't equal BUILDER_REF.
            if (outcome is ImageProvenance.Verified &&
                (outcome.repositoryURL != BUILDER_REPOSITORY ||
                    outcome.workflowIdentity != BUILDER ||
                    outcome.sourceRef != BUILDER_REF)) {
                // This only chooses which failure reason to report. Either way the outcome is
                // Unverified.
                val nearAIBuild = BuildIdentityPolicy.nearAI.any {
                    it.repository(outcome.workflowIdentity) != null
                }
                return ImageProvenance.Unverified(
                    if (nearAIBuild) ImageProvenance.Reason.IdentityNotThisBuild(outcome.workflowIdentity)
                    else ImageProvenance.Reason.IdentityNotTrusted(outcome.workflowIdentity))
            }
            return outcome
        }

        internal fun sha256Hex(data: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(data).toHex()
    }
}

/** The repository the pinned-commit model-layer compose file lives in. */
private const val MODEL_LAYER_COMPOSE_REPO = "nearai/cvm-compose-files"
