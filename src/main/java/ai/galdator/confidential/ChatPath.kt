package ai.galdator.confidential

/**
 * Which file — and therefore which image behind it — produced the bytes a host
 * actually serves.
 *
 * It resolves the hostname against the nginx configs of the running compose
 * revisions, follows the proxy to its service, then walks the declared backend
 * URLs service by service. Anything it cannot pin down comes back as
 * [Result.Ambiguous] with the reason instead of a guess.
 */
object ChatPath {

    /** One service on the path, with the revision that runs it and its image. */
    data class Hop(val service: String, val source: DeployLog.Source, val image: ImageRef?)

    sealed interface Result {
        /** Could not pin it to a file; says why. */
        data class Ambiguous(val why: String) : Result

        /** The proxy's first-hop service plus every backend revision behind the path. */
        data class Path(val hops: List<Hop>) : Result

        /**
         * null for Ambiguous.
         */
        val services: Set<String>? get() = (this as? Path)?.hops?.map { it.service }?.toSet()
    }

    /** How many hops deep the proxy walk goes. */
    const val MAX_DEPTH = 4

    /** @param body fetches one revision's compose file; null means it couldn't be read. */
    fun resolve(host: String, running: List<RunningService>, body: (DeployLog.Source) -> String?): Result {
        // Services with an empty name, commit or file are dropped. With duplicate names the later
        // entry wins.
        val bySource = running.mapNotNull { r ->
            if (r.service.isNotEmpty()) sourceOf(r)?.let { r.service to it } else null
        }.toMap()
        // Lowercased so exact server_name comparison ignores case.
        val needle = host.lowercase()
        // Every (service, proxy target) pair whose nginx config serves this host.
        val first = buildList {
            for (src in bySource.values.toSet()) {
                // An unread revision aborts instead of being skipped, because it might hold the
                // matching server block.
                val compose = Compose(body(src) ?: return Result.Ambiguous("a running revision's file is unread"))
                compose.services.forEach { (name, svc) ->
                    if (bySource[name] == src && svc.hasPorts) {
                        svc.configSources.forEach { cfg ->
                            compose.configs[cfg]?.let { Nginx.proxyTarget(it, needle)?.let { t -> add(name to t) } }
                        }
                    }
                }
            }
        }
        val hit = first.firstOrNull() ?: return Result.Ambiguous("no server_name matches $needle")
        // Identical duplicate pairs are tolerated. Any pair with a different service or target
        // makes the match ambiguous.
        if (first.any { it != hit }) return Result.Ambiguous("several server blocks match $needle")
        val firstService = serviceName(hit.second) ?: return Result.Ambiguous("unresolvable proxy_pass")

        fun hop(name: String): Pair<Hop, Compose.Backends>? {
            val src = bySource[name] ?: return null
            // Rereads and reparses the revision on every call. An unread file yields null.
            val compose = Compose(body(src) ?: return null)
            val svc = compose.services[name] ?: return null
            return Hop(name, src, svc.image) to svc.backends
        }

        val (proxyHop, _) = hop(hit.first) ?: return Result.Ambiguous("${hit.first} has no attributed revision")
        val hops = arrayListOf(proxyHop)
        var frontier = listOf(firstService)
        // Both the proxy and its first hop start as seen, so a backend URL pointing back at either
        // is never walked again. This keeps cycles finite.
        var seen = mutableSetOf(hit.first, firstService)
        var depth = 1
        while (frontier.isNotEmpty()) {
            val discovered = ArrayList<String>()
            for (name in frontier) {
                val (backendHop, backends) = hop(name) ?: return Result.Ambiguous("$name has no attributed revision")
                hops += backendHop
                when (backends) {
                    // A missing list only matters for the first hop. Deeper services without one
                    // are leaves.
                    Compose.Backends.None ->
                        if (name == firstService) return Result.Ambiguous("the proxy has no backend list")
                    Compose.Backends.Unreadable ->
                        return Result.Ambiguous("$name's backend list isn't a literal")
                    is Compose.Backends.Urls -> {
                        val services = backends.urls.mapNotNull { serviceName(it) }
                        // One URL without a readable host fails the whole list. An empty literal
                        // splits into [""], which also lands here.
                        if (services.isEmpty() || services.size != backends.urls.size)
                            return Result.Ambiguous("unreadable backend URL")
                        // seen.add is true only the first time, so a service listed twice, in one
                        // level or across levels, is walked once.
                        discovered += services.filter { seen.add(it) }
                    }
                }
            }
            // depth counts levels, starting at 1 for the proxy's first-hop service, and grows only
            // when a new level appears. With MAX_DEPTH 4, finding a fifth level of backends
            // returns Ambiguous.
            if (discovered.isNotEmpty()) depth++
            if (depth > MAX_DEPTH) return Result.Ambiguous("more than $MAX_DEPTH hops")
            frontier = discovered
        }
        return Result.Path(hops)
    }

    fun sourceOf(r: RunningService): DeployLog.Source? {
        val commit = r.commit ?: return null
        val file = r.file ?: return null
        return DeployLog.Source(commit, file, r.fileSHA256.orEmpty())
    }

    fun serviceName(url: String): String? =
        Regex("""^(?:http|https)://([^/:?#\s]+)""").find(url.trim())?.groupValues?.get(1)?.takeIf { it.isNotEmpty() }

    fun captures(pattern: String, text: String): List<String> {
        val regex = runCatching { Regex(pattern) }.getOrNull() ?: return emptyList() // an invalid pattern matches nothing
        return regex.findAll(text).mapNotNull { it.groups[1]?.value }.toList()
    }

    /** Trims spaces and tabs only. */
    private fun String.trimSpaces(): String = trim { it == ' ' || it == '\t' }

    /** Services and file configs of one compose file. */
    internal class Compose(input: String) {
        /** name -> block, with anchors merged in. */
        val services: Map<String, Service>
        /** top-level config name -> its literal `content`, when it has one. */
        val configs: Map<String, String>

        init {
            val yaml = PlaintextExposure.dockerComposeYaml(input)
            val anchors = PlaintextExposure.anchorBlocks(yaml)
            val built = HashMap<String, Service>()
            PlaintextExposure.serviceBlocks(yaml).forEach { block ->
                val key = block.substringBefore("\n").trimSpaces()
                // For example, a first line "vllm:" keys the block as "vllm". Blocks whose first
                // line lacks ':' are skipped.
                if (key.endsWith(":")) built[key.dropLast(1)] = Service(expandFully(block, anchors))
            }
            services = built
            configs = configContents(yaml)
        }

        sealed interface Backends {
            data class Urls(val urls: List<String>) : Backends
            /** A backend list is declared and it isn't a literal. Stop, do not fall through. */
            data object Unreadable : Backends
            data object None : Backends
        }

        /** One service's block, anchors merged in. */
        internal class Service(val text: String) {
            /**
             * Leading whitespace is required, so only an indented `ports:` key counts.
             */
            val hasPorts: Boolean get() = Regex("""(?m)^\s+ports:""").containsMatchIn(text)
            val configSources: List<String> get() = captures("""(?m)^\s*-\s*source:\s*([A-Za-z0-9_.-]+)""", text)

            val backends: Backends get() {
                // VLLM_BACKEND_URLS wins. Whichever key is present first decides, even when its
                // value is unreadable.
                for (name in listOf("VLLM_BACKEND_URLS", "VLLM_BASE_URL")) {
                    val raw = envValue(name) ?: continue
                    return literal(raw)?.split(",")?.map { it.trimSpaces() }?.let { Backends.Urls(it) }
                        ?: Backends.Unreadable
                }
                return Backends.None
            }


            /** The backend URLs, when the list is a literal. */
            val backendURLs: List<String>? get() = (backends as? Backends.Urls)?.urls
            /** `image:` of this block, else the last `FROM` line. */
            val image: ImageRef? get() {
                val lines = text.split("\n")
                // An `image:` line that doesn't parse falls back to the last `FROM`.
                lines.firstOrNull { it.trimSpaces().startsWith("image:") }
                    ?.let { ProvenanceParsing.imageRefs(it).firstOrNull() }?.let { return it }
                // Uppercased so "from" in any case matches.
                return lines.filter { it.trimSpaces().uppercase().startsWith("FROM ") }
                    .lastOrNull()?.let { ProvenanceParsing.imageRefs(it).firstOrNull() }
            }

            /** The served model, from `MODEL_NAME`. */
            val modelName: String? get() = envValue("MODEL_NAME")?.let { literal(it) }

            /**
             * Matches both "- KEY=value" list items and "KEY: value" map entries. The first
             * occurrence wins and surrounding quotes are trimmed.
             */
            private fun envValue(key: String): String? =
                captures("""(?m)^\s*(?:-\s*)?$key\s*[=:]\s*(.+?)\s*$""", text).firstOrNull()
                    ?.trim { it == '"' || it == '\'' }

            /** A plain value as is; `${VAR:-default}` as its default when that is plain; anything else null. */
            private fun literal(value: String): String? {
                // For example, "${M:-llama}" gives "llama", while "${M}", "x${M:-y}" and
                // "${A:-${B}}" give null.
                if ("\${" !in value) return value
                if (!Regex("""^\$\{[A-Za-z0-9_]+:-(.*)\}$""").matches(value)) return null
                val default = value.substringAfter(":-").dropLast(1)
                return default.takeIf { "\${" !in it }
            }
        }

        companion object {
            /** Anchors that themselves merge an anchor need more than one pass. */
            fun expandFully(block: String, anchors: Map<String, String>): String {
                var current = block
                // At most 8 passes are made, and a deeper chain of anchors stays partly
                // unexpanded. The loop stops early once a pass changes nothing.
                repeat(8) {
                    val next = PlaintextExposure.expand(current, anchors)
                    if (next == current) return current
                    current = next
                }
                return current
            }

            /** `content:` under `configs:`, by indentation only. */
            fun configContents(yaml: String): Map<String, String> {
                val lines = yaml.split("\n")
                val start = lines.indexOfFirst { it.startsWith("configs:") }
                if (start < 0) return emptyMap()

                val out = HashMap<String, String>()
                var current: String? = null
                val lines2 = ArrayList<String>()
                var indent: Int? = null

                fun flush() {
                    if (current != null && lines2.isNotEmpty())
                        // $$ is compose's escaped $.
                        out[current!!] = lines2.joinToString("\n").replace("\$\$", "\$")
                    // Resetting indent makes the next config find its own `content:`.
                    lines2.clear(); indent = null
                }

                for (line in lines.drop(start + 1)) {
                    val lead = line.takeWhile { it == ' ' }
                    val spaces = lead.length
                    // Only spaces count as indentation here. The first non-blank line at column 0
                    // closes `configs:`.
                    if (line.trimSpaces().isNotEmpty() && spaces == 0) break // top-level section ended
                    val trimmed = line.trimSpaces()

                    // Config names are expected at exactly two spaces of indentation.
                    if (spaces == 2 && trimmed.endsWith(":") && !trimmed.startsWith("#")) {
                        flush(); current = trimmed.dropLast(1); continue
                    }
                    val want = indent
                    if (want == null) {
                        // The body is assumed to sit two spaces deeper than `content:`. For
                        // example, `content:` at 4 expects body lines at 6.
                        if (trimmed.startsWith("content:")) indent = spaces + 2
                        continue
                    }
                    // A blank line inside a block scalar has less indentation than the
                    // body but is still part of it.
                    if (trimmed.isEmpty() || spaces >= want) lines2.add(line.drop(minOf(want, spaces)))
                }
                // The last config has no following header to flush it.
                flush()
                return out
            }
        }
    }

    /** Just enough nginx config reading to follow a host to its proxy target. */
    object Nginx {
        fun proxyTarget(conf: String, host: String): String? {
            for (server in blocks("server", conf)) {
                val names = serverNames(server)
                if (names.isEmpty() || names.none { matches(it, host) }) continue
                for (location in blocks("location /", server)) {
                    val pass = directive("proxy_pass", location) ?: continue
                    // The first server and "location /" with a proxy_pass end the search, even if
                    // no matching `set` is found.
                    return if (pass.startsWith("\$")) // dynamic upstream: the value its `set` assigns
                        captures("""set\s+${Regex.escape(pass)}\s+([^;\s]+)\s*;""", "$location\n$server").firstOrNull()
                    else pass
                }
            }
            return null
        }

        /** Bodies of every `name {` block. Brace-counting only, not a parser. */
        fun blocks(name: String, text: String): List<String> {
            // Words of the name may be separated by any whitespace. The preceding boundary keeps
            // "upstream_server {" from matching "server".
            val head = Regex("""(?m)(^|[;{\s])${name.split(" ").joinToString("\\s+") { Regex.escape(it) }}\s*\{""")
            return head.findAll(text).mapNotNull { m ->
                val open = m.range.last // the '{' itself
                var depth = 0; var i = open
                while (i < text.length) {
                    // Counting starts at the opening brace. An unbalanced block runs off the end
                    // and is dropped below.
                    when (text[i]) { '{' -> depth++; '}' -> if (--depth == 0) break }
                    i++
                }
                if (i < text.length) text.substring(open + 1, i) else null
            }.toList()
        }

        /** A `server_name` belongs to the server itself, not to a nested block. */
        fun serverNames(server: String): List<String> =
            directive("server_name", server, topLevelOnly = true)?.split(Regex("\\s+"))?.filter { it.isNotEmpty() }
                ?: emptyList()

        /**
         * A "~" name is an unanchored, case-insensitive regex, and an invalid one never matches.
         * Exact names are lowercased, while the caller already lowercased host.
         */
        fun matches(name: String, host: String): Boolean =
            if (name.startsWith("~"))
                runCatching { Regex(name.drop(1).trimSpaces(), RegexOption.IGNORE_CASE) }.getOrNull()
                    ?.containsMatchIn(host) ?: false
            else name.lowercase() == host

        fun directive(name: String, block: String, topLevelOnly: Boolean = false): String? {
            // Everything after a '#' on a line is dropped, even inside a value.
            val text = block.split("\n").joinToString("\n") { it.substringBefore("#") }
            // With topLevelOnly, directives inside nested blocks are ignored.
            val scope = if (topLevelOnly) stripNestedBlocks(text) else text
            // Takes the first occurrence, with its whitespace collapsed to single spaces.
            return captures("""(?:^|[;{\s])$name\s+([^;]+);""", scope).firstOrNull()
                ?.split(Regex("\\s+"))?.filter { it.isNotEmpty() }?.joinToString(" ")
        }

        private fun stripNestedBlocks(text: String): String {
            var depth = 0; val out = StringBuilder()
            for (ch in text) {
                when (ch) {
                    '{' -> depth++
                    '}' -> depth--
                    else -> if (depth == 0) out.append(ch)
                }
            }
            return out.toString()
        }
    }
}
