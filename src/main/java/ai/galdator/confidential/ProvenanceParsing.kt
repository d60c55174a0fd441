package ai.galdator.confidential

/**
 * Parses container-image references out of a docker-compose manifest, plus the
 * "is this a NEAR AI-built image" / "which GitHub repo" routing rules, plus the
 * in-enclave-engine-build heuristic. All pure functions, no I/O.
 */
object ProvenanceParsing {

    private val imageRefRegex = Regex("")

    /** Image refs matched in a manifest, in document order, de-duplicated by digest. */
    fun imageRefs(manifest: String): List<ImageRef> =
        imageRefsMemo.get(manifest) { parseImageRefs(manifest) }

    /**
     * Bounded, thread-safe LRU memo keyed by the manifest string. Results are
     * pure and deterministic per input, so a global cache is safe.
     */
    private class Memo<T>(private val size: Int = 8) {
        private val entries = LinkedHashMap<String, T>(16, 0.75f, true)

        @Synchronized
        fun get(key: String, compute: () -> T): T {
            entries[key]?.let { return it }
            val value = compute()
            entries[key] = value
            if (entries.size > size) {
                entries.remove(entries.keys.first())
            }
            return value
        }
    }

    private val imageRefsMemo = Memo<List<ImageRef>>()

    private val tagPinnedMemo = Memo<List<String>>()

    private fun parseImageRefs(manifest: String): List<ImageRef> {
        val seen = HashSet<String>()
        val out = ArrayList<ImageRef>()
        for (m in imageRefRegex.findAll(manifest)) {
            val url = m.groupValues[1].trimStart(*charArrayOf())
            val digest = m.groupValues[2]
            if (seen.add(digest)) out.add(ImageRef(url, digest))
        }
        return out
    }

    /**
     * Merge the image refs of several (host, manifest) pairs into one stream,
     * de-duplicated by digest in first-seen order. A digest's hosts are the
     * union of every non-empty host whose manifest contained it.
     */
    fun imageRefs(manifests: List<Pair<String, String>>): List<ImageRef> {
        val order = ArrayList<String>()                 // digest, first-seen order
        val acc = LinkedHashMap<String, ImageRef>()     // digest → merged ref
        for ((key, manifest) in manifests) {
            for (ref in imageRefs(manifest)) {
                val have = acc[ref.digest]
                if (have == null) {
                    // First time we see this digest — its host set starts fresh.
                    acc[ref.digest] = if (key.isNotEmpty()) ref.copy(hosts = listOf(key)) else ref
                    order.add(ref.digest)
                } else if (key.isNotEmpty() && key !in have.hosts) {
                    acc[ref.digest] = have.copy(hosts = have.hosts + key)
                }
            }
        }
        return order.mapNotNull { acc[it] }
    }

    /**
     * "Tag-pinned" image refs from the expanded docker_compose: images without
     * an `@sha256:` digest, local-build (`:local`) images excluded. Full refs
     * returned, de-duplicated in document order.
     */
    fun tagPinnedImageRefs(manifest: String): List<String> =
        tagPinnedMemo.get(manifest) { parseTagPinnedImageRefs(manifest) }

    private fun parseTagPinnedImageRefs(manifest: String): List<String> {
        val expanded = PlaintextExposure.dockerComposeYaml(manifest)
        val anchors = PlaintextExposure.anchorBlocks(expanded)
        val out = ArrayList<String>()
        val seen = HashSet<String>()
        for (block in PlaintextExposure.serviceBlocks(expanded)) {
            val ref = fullImageRef(PlaintextExposure.expand(block, anchors)) ?: continue
            if ("@sha256:" in ref) continue                       // digest-pinned
            if (ref.endsWith(":local")) continue                  // local build
            if (seen.add(ref)) out.add(ref)
        }
        return out
    }

    /**
     * Full ref from the first `image:` line of one service block, quotes
     * stripped (compose may quote refs); resolves the `${VAR:-default}` shape
     * to its default. Null when the block has no `image:` line or its value
     * is empty.
     */
    fun fullImageRef(block: String): String? {
        for (line in block.split("\n")) {
            val code = line.trim(' ', '\t')
            if (!code.startsWith("image:")) continue
            var v = code.removePrefix("image:").trim(' ', '"', '\'')
            if (v.startsWith("\${")) {
                val d = v.indexOf(":-")
                val e = v.lastIndexOf('}')
                if (d >= 0 && e > d) v = v.substring(d + 2, e)
            }
            return v.ifEmpty { null }
        }
        return null
    }

    /**
     * The Dockerfile `FROM` base image of the in-enclave-built model-server
     * service: a service carrying BOTH a `build:` mapping key ([buildKey]) and
     * the model-server signal ([PlaintextExposure.hasModelServerSignal]).
     * Returns a ref only when EXACTLY ONE such service yields one.
     */
    fun dockerfileBaseImage(manifest: String): ImageRef? {
        val expanded = PlaintextExposure.dockerComposeYaml(manifest)
        val anchors = PlaintextExposure.anchorBlocks(expanded)
        val bases = ArrayList<ImageRef>()
        for (block in PlaintextExposure.serviceBlocks(expanded)) {
            val text = PlaintextExposure.expand(block, anchors)
            if (!buildKey.containsMatchIn(text)) continue
            if (!PlaintextExposure.hasModelServerSignal(text)) continue
            // The last FROM line that carries an image ref wins.
            var base: ImageRef? = null
            for (raw in text.lines()) {
                val code = raw.trim(' ', '\t')
                if (code.uppercase().startsWith("FROM ")) {
                    val ref = imageRefs(code).firstOrNull()
                    if (ref != null) base = ref
                }
            }
            if (base != null) bases.add(base)
        }
        return bases.singleOrNull()
    }

    /**
     * True when some service of a manifest is built inside the enclave: a
     * `build:` mapping key plus a model-server signal
     * ([PlaintextExposure.hasModelServerSignal]), both required.
     */
    fun hasInEnclaveEngineBuild(manifest: String): Boolean {
        val expanded = PlaintextExposure.dockerComposeYaml(manifest)
        val anchors = PlaintextExposure.anchorBlocks(expanded)
        for (block in PlaintextExposure.serviceBlocks(expanded)) {
            val text = PlaintextExposure.expand(block, anchors)
            if (buildKey.containsMatchIn(text) && PlaintextExposure.hasModelServerSignal(text)) return true
        }
        return false
    }

    /** `build:` as a YAML mapping key at the start of a line. */
    private val buildKey = Regex("""(?m)^\s*build:""")

    /**
     * Image-name→repo aliases: when an image's trailing name doesn't match its
     * GitHub repo, [githubRepo] maps it here so the `nearai/<repo>` derivation
     * points at the right source.
     *
     * `internal`, not `private`, so tests can pin the mapping.
     */
    internal val repoAliases = mapOf(
        "compose-manager-launcher" to "compose-manager",
        "compose-manager-otelcol" to "compose-manager",
        "" to "inference-proxy",
    )

    /**
     * The `nearai/<name>` GitHub repo for an image: its last non-empty
     * segment, optionally remapped through [repoAliases]. Null when the image
     * has no non-empty segment.
     */
    fun githubRepo(image: String): String? {
        val trailing = image.split(*charArrayOf()).lastOrNull { it.isNotEmpty() } ?: return null
        repoAliases[trailing]?.let { return "nearai/$it" }
        return "nearai/$trailing"
    }

    /**
     * Repos queried after the image-derived [githubRepo]; never part of
     * [githubRepo] itself.
     */
    val fallbackRepos: List<String> = listOf("nearai/cvm-compose-files")

    /**
     * The ordered list of GitHub repos to query for an image's workflow runs:
     * the image-derived [githubRepo] first, then [fallbackRepos]. Empty when
     * [githubRepo] is null.
     */
    fun githubRepos(image: String): List<String> {
        val primary = githubRepo(image) ?: return emptyList()
        return listOf(primary) + fallbackRepos.filter { it != primary }
    }

    /**
     * True iff [image] is a NEAR-built image: its namespace (the first
     * segment after an optional leading registry host[:port]) is `nearai` or
     * `nearaidev`, and a name follows it.
     */
    fun isNearAIImage(image: String): Boolean {
        val parts = image.split(*charArrayOf()).filter { it.isNotEmpty() }
        // Drop a leading registry host[:port] before computing the namespace.
        val path = if (parts.firstOrNull()?.let { it.contains('.') || it.contains(':') } == true) {
            parts.drop(1)
        } else {
            parts
        }
        if (path.size < 2) return false
        return path[0].lowercase() in setOf("nearai", "nearaidev")
    }
}
