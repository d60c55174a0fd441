package ai.galdator.confidential

import ai.galdator.providers.NearAIModelCatalog
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// PlaintextExposure — which attested containers handle your message in the
// clear (touchers), and which hold control-plane, device or log access that
// could reach it (accessors), classified from the docker compose the
// attestation carries.

data class PlaintextExposure(
    val touchers: List<Toucher>,
    /** Containers with control-plane, device or log access that could reach
     *  plaintext. Images already listed as touchers are left out. */
    val accessors: List<Accessor> = emptyList(),
) {
    data class Toucher(val image: String, val role: Role)
    data class Accessor(val image: String, val capability: Capability)

    /** Role of an attested image, if it handles plaintext. */
    fun role(forImage: String): Role? = touchers.firstOrNull {
        it.image == Companion.shortName(forImage)
    }?.role

    /** Capability of an attested image that could reach plaintext. */
    fun capability(forImage: String): Capability? = accessors.firstOrNull {
        it.image == Companion.shortName(forImage)
    }?.capability

    /** Caption under the plaintext capsule — two different absences to state. */
    val groupCaption: String
        get() = if (touchers.isEmpty())
            "couldn't determine which images see your message — the attested compose didn't yield the plaintext-handling set, so nothing here is tagged. that's an analysis gap, not an all-clear." else
            "images without a tag only handle encrypted data or content-free telemetry, per the attested compose."

    enum class Role(val rawValue: String, val whatItDoes: String, val capsule: String) {
        E2EE_TERMINATOR(
            rawValue = "e2eeTerminator",
            whatItDoes = "decrypts the request sealed to the model key",
            capsule = "decrypts your request",
        ),
        MODEL_SERVER(
            rawValue = "modelServer",
            whatItDoes = "runs the model over your plaintext tokens",
            capsule = "runs the model",
        ),
    }

    /** How an attested container could reach plaintext without handling it. */
    enum class Capability(val rawValue: String, val capsule: String, val whatItDoes: String) {
        PROCESS_ACCESS(
            "processAccess",
            "can reach enclave processes",
            "holds container-control privileges (docker socket / host pid) that could reach plaintext in process memory — control-plane by design, and why it's in audit scope",
        ),
        DEVICE_PRIVILEGE(
            "devicePrivilege",
            "GPU-privileged",
            "runs with SYS_ADMIN and GPU device access to scrape hardware metrics — an elevated privilege, which is why it's in audit scope",
        ),
        LOG_ACCESS(
            "logAccess",
            "reads container logs",
            "tails other containers' logs — sees whatever the plaintext handlers log (content-free at the attested flags)",
        ),
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        private fun shortName(name: String): String {
            val s = name.split(*charArrayOf()).lastOrNull { it.isNotEmpty() } ?: name
            return s.substringBefore('@').substringBefore(':')
        }

        /**
         * Exposure over both compose files — inner first, then outer. An image
         * seen in inner keeps inner's capability. Touchers come from inner when
         * it tags any, otherwise from outer; accessors that are also touchers
         * are dropped.
         */
        fun analyze(innerComposeYaml: String?, outerComposeYaml: String?): PlaintextExposure {
            val merged = mutableListOf<Accessor>()
            val seen = mutableSetOf<String>()
            for (yaml in listOfNotNull(innerComposeYaml, outerComposeYaml)) {
                for (a in accessors(yaml)) if (seen.add(a.image)) merged.add(a)
            }
            // An image that handles plaintext is listed only as a toucher.
            if (innerComposeYaml != null) {
                val inner = analyze(innerComposeYaml)
                if (inner.touchers.isNotEmpty()) return PlaintextExposure(inner.touchers, merged.without(inner.touchers))
            }
            if (outerComposeYaml != null) {
                val outer = analyze(outerComposeYaml)
                return PlaintextExposure(outer.touchers, merged.without(outer.touchers))
            }
            return PlaintextExposure(emptyList(), merged)
        }

        private fun List<Accessor>.without(touchers: List<Toucher>): List<Accessor> =
            filter { accessor -> touchers.none { it.image == accessor.image } }

        /** Capability classification over the service blocks (anchors
         *  resolved per block), ordered by Capability. */
        fun accessors(rawYaml: String): List<Accessor> {
            val yaml = dockerComposeYaml(rawYaml)
            val found = mutableListOf<Accessor>()
            val seen = mutableSetOf<String>()
            val anchors = anchorBlocks(yaml)
            for (block in serviceBlocks(yaml)) {
                val eff = expand(block, anchors)
                val image = shortImageName(eff) ?: continue
                // Precedence: control-plane > device > log-only — one entry
                // per image, the strongest capability the block shows.
                val capability = when {
                    hasProcessAccessSignal(eff) -> Capability.PROCESS_ACCESS
                    hasDevicePrivilegeSignal(eff) -> Capability.DEVICE_PRIVILEGE
                    hasLogAccessSignal(eff) -> Capability.LOG_ACCESS
                    else -> null
                } ?: continue
                if (!seen.add(image)) continue
                found.add(Accessor(image, capability))
            }
            return found.sortedBy { it.capability.ordinal }
        }

        /** Container control plane — docker socket mount or host pid namespace. */
        fun hasProcessAccessSignal(block: String): Boolean {
            val b = block.lowercase()
            return b.contains("docker.sock") || b.contains("pid: host")
        }

        /** Tails other containers' logs. */
        fun hasLogAccessSignal(block: String): Boolean {
            val b = block.lowercase()
            return b.contains("/var/lib/docker/containers") || b.contains("/run/log/journal")
        }

        /** Hardware-level privilege — privileged mode, SYS_ADMIN, or the
         *  nvidia runtime together with GPU device access. */
        fun hasDevicePrivilegeSignal(block: String): Boolean {
            val b = block.lowercase()
            if (b.contains("privileged: true")) return true
            if (b.contains("sys_admin")) return true
            return b.contains("runtime: nvidia") &&
                (b.contains("driver: nvidia") || b.contains("capabilities: [gpu]") || b.contains("devices:"))
        }

        /**
         * Images that handle plaintext in one compose: the E2EE terminator and
         * the model servers, terminator first.
         */
        fun analyze(modelComposeYaml: String): PlaintextExposure {
            val yaml = dockerComposeYaml(modelComposeYaml)
            val touchers = mutableListOf<Toucher>()
            val seen = mutableSetOf<String>()
            val anchors = anchorBlocks(yaml)
            val backendNames = backendServiceNames(yaml, anchors)
            for (block in serviceBlocks(yaml)) {
                val eff = expand(block, anchors)
                val image = shortImageName(eff) ?: continue
                // Priority: terminator signal > model-server signal > service
                // named as a backend the terminator dials.
                val role = when {
                    hasTerminatorSignal(eff) -> Role.E2EE_TERMINATOR
                    hasModelServerSignal(eff) -> Role.MODEL_SERVER
                    isNamedAsProxyBackend(block, backendNames) -> Role.MODEL_SERVER
                    else -> null
                } ?: continue
                if (!seen.add(image + "" + role.rawValue)) continue
                touchers.add(Toucher(image, role))
            }
            // E2EE terminator first — it's the anchor of the whole claim.
            return PlaintextExposure(touchers.sortedBy { if (it.role == Role.E2EE_TERMINATOR) 0 else 1 })
        }

        // ── compose access ──

        /** The compose text: either the input itself, or the
         *  `docker_compose_file` string of a JSON app record. */
        fun dockerComposeYaml(input: String): String {
            val trimmed = input.trim()
            if (trimmed.startsWith("{") && trimmed.contains("\"docker_compose_file\"")) {
                runCatching { json.parseToJsonElement(input) as? JsonObject }.getOrNull()?.get("docker_compose_file")?.let {
                    (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content?.let { yaml -> return yaml }
                }
            }
            return input
        }

        // ── anchors + service blocks ──
        //
        // Services may take their keys from `&anchor` templates merged in via
        // `*alias`, so each service block is expanded with the anchor blocks
        // it references before classification.

        /** Anchor name → raw block. An anchor block is its `&anchor` line plus
         *  the deeper-indented lines beneath it. */
        fun anchorBlocks(yaml: String): Map<String, String> {
            val out = mutableMapOf<String, String>()
            val lines = yaml.split("\n")
            for (i in lines.indices) {
                val name = anchorName(lines[i]) ?: continue
                val ownIndent = indentOf(lines[i])
                val body = mutableListOf(lines[i])
                for (j in i + 1 until lines.size) {
                    val line = lines[j]
                    if (trimSpaces(line).isEmpty()) continue
                    if (indentOf(line) <= ownIndent) break
                    body.add(line)
                }
                out[name] = body.joinToString("\n")
            }
            return out
        }

        private fun anchorName(line: String): String? {
            val trimmed = trimSpaces(line)
            if (trimmed.startsWith("#")) return null
            val at = trimmed.indexOf('&')
            if (at < 0) return null
            val name = trimmed.substring(at + 1).takeWhile { isAnchorChar(it) }
            return name.ifEmpty { null }
        }

        private fun isAnchorChar(c: Char): Boolean = c.isLetterOrDigit() || c == '_' || c == '-'

        /** Raw service block plus every anchor block its aliases reference. */
        fun expand(block: String, anchors: Map<String, String>): String {
            if (anchors.isEmpty()) return block
            var out = block
            val seen = mutableSetOf<String>()
            for (line in block.split("\n")) {
                val trimmed = trimSpaces(line)
                if (trimmed.startsWith("#")) continue
                val star = trimmed.indexOf('*')
                if (star < 0) continue
                val name = trimmed.substring(star + 1).takeWhile { isAnchorChar(it) }
                val body = anchors[name]
                if (name.isNotEmpty() && body != null && seen.add(name)) {
                    out += "\n" + body
                }
            }
            return out
        }

        /** Service blocks: each direct child of the `services:` mapping
         *  (children AT the first child's indent) opens a block; deeper lines
         *  belong to it, 0-indent ends it. Not a full YAML parser. */
        fun serviceBlocks(yaml: String): List<String> {
            val lines = yaml.split("\n")
            val start = lines.indexOfFirst { trimSpaces(it) == "services:" }
            if (start < 0) return emptyList()
            val blocks = mutableListOf<String>()
            var current = mutableListOf<String>()
            var childIndent: Int? = null
            fun flush() {
                if (current.isNotEmpty()) blocks.add(current.joinToString("\n"))
                current = mutableListOf()
            }
            for (line in lines.drop(start + 1)) {
                val trimmed = trimSpaces(line)
                if (trimmed.isEmpty() || trimmed.startsWith("#")) continue
                val indent = indentOf(line)
                if (indent == 0) break // top-level sibling → services block ended
                if (childIndent == null) childIndent = indent
                if (indent == childIndent) flush() // direct child key → new service
                current.add(line)
            }
            flush()
            return blocks
        }

        /** Short image name from an (ideally expanded) service block. */
        fun shortImageName(block: String): String? {
            val lines = block.split("\n").map { trimSpaces(it) }
            val imageLine = lines.firstOrNull { it.startsWith("image:") } ?: return null
            var value = imageLine.removePrefix("image:").trim { it == ' ' || it == '"' || it == '\'' }
            // `${VAR:-default}` → the default
            if (value.startsWith("\${")) {
                val open = value.indexOf(":-")
                val end = value.lastIndexOf('}')
                if (open >= 0 && end > open) value = value.substring(open + 2, end)
            }
            val withoutDigest = value.substringBefore('@')
            val base = withoutDigest.split(*charArrayOf()).lastOrNull { it.isNotEmpty() } ?: withoutDigest
            val colon = base.indexOf(':')
            return if (colon >= 0) base.substring(0, colon) else base.ifEmpty { null }
        }

        // ── signals ──

        fun hasTerminatorSignal(block: String): Boolean {
            val s = block.uppercase()
            return s.contains("") || s.contains("TLS_CERT")
        }

        /** Hosts the terminator services dial through VLLM_BASE_URL /
         *  VLLM_BACKEND_URLS — the backends serving behind the terminator. */
        fun backendServiceNames(yaml: String, anchors: Map<String, String>): Set<String> {
            val hosts = mutableSetOf<String>()
            for (block in serviceBlocks(yaml)) {
                val eff = expand(block, anchors)
                if (!hasTerminatorSignal(eff)) continue
                for (rawLine in eff.split("\n")) {
                    val line = rawLine.trim { it == ' ' || it == '-' || it == '"' || it == '\'' }
                    if (!(line.startsWith("VLLM_BASE_URL=") || line.startsWith("VLLM_BACKEND_URLS="))) continue
                    val value = line.substring(line.indexOf('=') + 1)
                    for (candidate in value.split(*charArrayOf())) {
                        val url = candidate.trim { it == ' ' || it == '"' || it == '\'' }
                        // Host: drop any scheme, then the port and path.
                        val afterScheme = url.substringAfter("://", url)
                        val host = afterScheme.substringBefore(':').substringBefore('/')
                        if (host.isNotEmpty()) hosts.add(host)
                    }
                }
            }
            return hosts
        }

        /** True when `rawBlock`'s service key or `container_name:` is one of
         *  the backend hosts. */
        fun isNamedAsProxyBackend(rawBlock: String, backends: Set<String>): Boolean {
            if (backends.isEmpty()) return false
            val lines = rawBlock.split("\n")
            // The block's first line is its service key.
            val key = lines.firstOrNull()?.let { trimSpaces(it) }
            if (key != null && key.endsWith(":") && key.dropLast(1) in backends) return true
            for (line in lines) {
                val trimmed = trimSpaces(line)
                if (trimmed.startsWith("container_name:")) {
                    val name = trimmed.removePrefix("container_name:")
                        .trim { it == ' ' || it == '"' || it == '\'' }
                    if (name in backends) return true
                }
            }
            return false
        }

        fun hasModelServerSignal(block: String): Boolean {
            val b = block.lowercase()
            return b.contains("launch_server") || b.contains("--model-path") ||
                b.contains("") || b.contains("") ||
                b.contains("lmsysorg/sglang")
        }

        // ── scope to a model ──

        /** Served-model key of one already-expanded service block: the
         *  served-model-name flag, the model-path flag, or the otel label. */
        fun servedModel(block: String): String? =
            flagValue("--served-model-name", block)
                ?: flagValue("--model-path", block)
                ?: labelValue("nearai.otel.model", block)

        /**
         * The compose scoped to the picked model: model-server blocks whose
         * served model is from a different vendor than `toModel` are removed,
         * along with anchor blocks only they reference. Blocks without a
         * served-model key are kept.
         */
        fun scoped(rawYaml: String, toModel: String?): String {
            if (toModel.isNullOrEmpty()) return rawYaml
            val yaml = dockerComposeYaml(rawYaml)
            val anchors = anchorBlocks(yaml)
            val exempted = mutableListOf<String>()
            val exemptedAnchors = mutableSetOf<String>()
            val retainedAnchors = mutableSetOf<String>()
            for (block in serviceBlocks(yaml)) {
                val eff = expand(block, anchors)
                val anchorRefs = anchorRefs(block)
                val model = if (hasModelServerSignal(eff)) servedModel(eff) else null
                if (model != null && NearAIModelCatalog.differentVendor(model, toModel)) {
                    exempted.add(block)
                    exemptedAnchors.addAll(anchorRefs)
                } else {
                    retainedAnchors.addAll(anchorRefs)
                }
            }
            if (exempted.isEmpty()) return yaml
            var out = yaml
            for (block in exempted) out = out.replace(block, "")
            // An anchor block survives only if a retained service still
            // references it.
            for (name in exemptedAnchors - retainedAnchors) {
                anchors[name]?.let { out = out.replace(it, "") }
            }
            return out
        }

        /** Anchor names a block's `*alias` lines reference. */
        private fun anchorRefs(block: String): Set<String> {
            val names = mutableSetOf<String>()
            for (line in block.split("\n")) {
                val trimmed = trimSpaces(line)
                if (trimmed.startsWith("#")) continue
                val star = trimmed.indexOf('*')
                if (star < 0) continue
                val name = trimmed.substring(star + 1).takeWhile { isAnchorChar(it) }
                if (name.isNotEmpty()) names.add(name)
            }
            return names
        }

        private fun flagValue(flag: String, block: String): String? {
            // Tokenize, then strip quotes, commas and list brackets from each
            // token; the value is either the next token or after `flag=`.
            val tokens = block.split(*charArrayOf())
                .filter { it.isNotEmpty() }
                .map { it.trim { c -> c == '"' || c == '\'' || c == ',' || c == '[' || c == ']' } }
            for ((i, token) in tokens.withIndex()) {
                if (token == flag && i + 1 < tokens.size && tokens[i + 1].isNotEmpty()) return tokens[i + 1]
                if (token.startsWith("$flag=")) return token.substring(flag.length + 1)
            }
            return null
        }

        private fun labelValue(key: String, block: String): String? {
            for (rawLine in block.split("\n")) {
                val line = trimSpaces(rawLine)
                if (line.startsWith("$key:")) {
                    return line.substring(key.length + 1).trim { it == ' ' || it == '"' || it == '\'' }
                }
            }
            return null
        }

        private fun indentOf(line: String): Int {
            val i = line.indexOfFirst { it != ' ' }
            return if (i < 0) line.length else i
        }

        private fun trimSpaces(value: String) = value.trim { it == ' ' || it == '\t' }
    }
}
