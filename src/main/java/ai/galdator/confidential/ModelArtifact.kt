package ai.galdator.confidential

import ai.galdator.providers.NearAIModelCatalog

/**
 * The model a deployment's manifest **pins**, derived from the serve arguments inside a
 * `compose_yaml`.
 *
 * Canonicalization (`canonicalRepo`) unifies two spellings the same weights appear under in
 * manifests: a plain `org/repo` and a HuggingFace-cache `models--org--repo` directory followed
 * by `snapshots` and a commit sha, so identities compare across deployments.
 */
data class ModelArtifact(
    /** Canonical weight identity: `org/repo` where the path allows it, else the path as given. */
    val modelPath: String,
    /** `--revision` if present, else the HF-cache commit sha if the path is one, else null. */
    val revision: String?,
    /** `--served-model-name`: the model id the deployment's endpoint is registered under. */
    val servedName: String?,
    /** Quant variant parsed from the weight name, or null if none is found. */
    val quant: String?,
) {
    /** Last non-empty segment of [modelPath] without a `-`/`_` quant suffix. For display. */
    val baseModelName: String
        get() {
            val name = modelPath.split(*charArrayOf()).lastOrNull { it.isNotEmpty() } ?: modelPath
            val q = quant
            if (q != null) {
                for (sep in listOf("-", "_")) {
                    val suffix = sep + q
                    if (name.uppercase().endsWith(suffix.uppercase())) return name.dropLast(suffix.length)
                }
            }
            return name
        }
    /** Quant tag of [servedName]. */
    val servedQuant: String?
        get() = servedName?.let { quantTag(it) }
    /** True when the pinned weights' quant differs from the quant tag of the served name. */
    val quantDrift: Boolean
        get() {
            val q = quant ?: return false
            val served = servedQuant ?: return false
            return q.uppercase() != served.uppercase()
        }
    /** Human-readable explanation of [quantDrift], or null when there is none. */
    val driftNote: String?
        get() = if (!quantDrift || quant == null || servedName == null) null
        else "served as `$servedName`, but the pinned weights are `$modelPath` ($quant)."

    companion object {
        /** Known quant tags, compared against the upper-cased tokens of a model name. */
        private val quantTokens = setOf(
            "", "", "", "", "", "", "",
            "", "", "", "", "", "", "",
        )
        fun parse(composeYaml: String): ModelArtifact? {
            val tokens = flatten(composeYaml)
            val rawPath = tok("--model-path", tokens) ?: return null
            val (repo, snapshotSha) = canonicalRepo(rawPath)
            return ModelArtifact(
                modelPath = repo,
                revision = tok("--revision", tokens) ?: snapshotSha,
                servedName = tok("--served-model-name", tokens),
                quant = quantTag(repo),
            )
        }

        /** Every model endpoint `compose_yaml` defines, from `--model-path` flags and
         *  `serve MODEL` sub-commands. */
        fun parseAll(composeYaml: String): List<ModelArtifact> {
            val tokens = flatten(composeYaml)
            val starts = mutableListOf<Pair<Int, String>>()
            for (i in tokens.indices) {
                val t = tokens[i]
                if (t == "--model-path" && i + 1 < tokens.size)
                    starts += i to tokens[i + 1]
                else if (t.startsWith("--model-path="))
                    starts += i to t.removePrefix("--model-path=")
                else if (t == "serve" && i > 0 && tokens[i - 1] == "" && i + 1 < tokens.size
                         && !tokens[i + 1].startsWith("-"))
                    starts += i to tokens[i + 1]
            }
            return starts.mapIndexed { k, (start, rawPath) ->
                // Each endpoint's flags run up to the next endpoint's start.
                val end = if (k + 1 < starts.size) starts[k + 1].first else tokens.size
                val seg = tokens.subList(start, end)
                val (repo, snap) = canonicalRepo(rawPath)
                ModelArtifact(
                    modelPath = repo,
                    revision = tok("--revision", seg) ?: snap,
                    servedName = tok("--served-model-name", seg),
                    quant = quantTag(repo),
                )
            }
        }

        /** The endpoint for [servingModel]: an exact served-name match wins; else one of the same
         *  vendor; else the first endpoint. */
        fun parse(composeYaml: String, servingModel: String?): ModelArtifact? {
            val all = parseAll(composeYaml)
            if (all.isEmpty()) return null
            servingModel ?: return all.first()
            all.firstOrNull { it.servedName.equals(servingModel, ignoreCase = true) }
                ?.let { return it }
            all.firstOrNull { it.servedName != null &&
                !NearAIModelCatalog.differentVendor(
                    it.servedName, servingModel) }?.let { return it }
            return all.first()
        }

        /**
         * Canonical `org/repo` + an optional snapshot revision from a model path, resolving the two
         * spellings: a HuggingFace-cache `models--org--repo` segment followed by `snapshots` and a
         * sha → (`org/repo`, sha), or any other path → (itself, null).
         */
        fun canonicalRepo(path: String): Pair<String, String?> {
            val segs = path.split(*charArrayOf()).filter { it.isNotEmpty() }
            val dir = segs.firstOrNull { it.startsWith("models--") }
                ?: return path to null // already canonical (or unrecognised): trust as-is
            val parts = dir.removePrefix("models--").split("--")
            if (parts.size < 2) return path to null
            val canonical = parts[0] + "/" + parts.drop(1).joinToString("--")
            val si = segs.indexOf("snapshots")
            val snapshotSha = if (si in 0..segs.lastIndex - 1) segs[si + 1] else null
            return canonical to snapshotSha
        }

        /** Split a compose YAML into bare tokens, stripping YAML list markers and surrounding
         *  quotes, commas and brackets so list-style and in-line argv read the same. */
        private fun flatten(yaml: String): List<String> {
            val out = mutableListOf<String>()
            for (raw in yaml.split(*charArrayOf())) {
                var line = raw.trim(' ', '\t')
                if (line.startsWith("- ")) line = line.substring(2) else if (line == "-") continue
                for (piece in line.split(*charArrayOf())) {
                    val token = piece.trim('"', '\'', ',', '[', ']')
                    if (token.isNotEmpty()) out += token
                }
            }
            return out
        }

        /** Value of `--flag value` or `--flag=value`. */
        private fun tok(flag: String, tokens: List<String>): String? {
            for (i in tokens.indices) {
                val t = tokens[i]
                if (t == flag && i + 1 < tokens.size) return tokens[i + 1]
                if (t.startsWith("$flag=")) return t.substring(flag.length + 1)
            }
            return null
        }

        /** Quant tag found among the upper-cased tokens of [canonicalRepo], or null. */
        fun quantTag(canonicalRepo: String): String? {
            // Tokens are checked in sorted order; the first one present wins.
            val u = canonicalRepo.uppercase()
            val u2 = u.split(Regex("")).filter { it.isNotEmpty() }.toSet()
            return quantTokens.sorted().firstOrNull { u2.contains(it) }
        }
    }
}
