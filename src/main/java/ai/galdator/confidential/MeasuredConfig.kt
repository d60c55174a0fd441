package ai.galdator.confidential

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The code-relevant part of a container's measured config: the environment entries and command
 * flags the attested compose gives the services of one plaintext role. The quote commits the
 * compose, so these are the settings the running code really got.
 */
class MeasuredConfig(val lines: List<Line>) {

    /** One setting as the compose gives it, with the link to where it is read. */
    data class Line(val key: String, val value: String, val source: RunLink? = null)

    companion object {

        /** The settings of the services in [manifest] that have [role]; null when none has. */
        fun forRole(role: PlaintextExposure.Role, manifest: String, sourceLink: RunLink?): MeasuredConfig? {
            val yaml = PlaintextExposure.dockerComposeYaml(manifest)
            val exposure = PlaintextExposure.analyze(yaml)
            val anchors = PlaintextExposure.anchorBlocks(yaml)
            val lines = PlaintextExposure.serviceBlocks(yaml)
                .map { PlaintextExposure.expand(it, anchors) }
                .filter { block -> PlaintextExposure.shortImageName(block)?.let(exposure::role) == role }
                .flatMap { block -> settings(block).map { (key, value) -> Line(key, value, sourceLink) } }
                .distinct()
            return if (lines.isEmpty()) null else MeasuredConfig(lines)
        }

        /** The env names an app compose lets the operator set at launch, outside the measurement. */
        fun allowedEnvsCaption(manifest: String): String? {
            val root = runCatching { Json.parseToJsonElement(manifest) as? JsonObject }.getOrNull() ?: return null
            val names = (root["allowed_envs"] as? JsonArray).orEmpty()
                .mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.takeIf(String::isNotEmpty) }
            if (names.isEmpty()) return null
            return "set at launch, outside the measurement: ${names.joinToString(", ")}"
        }

        /** True when the compose declares neither an internal-only network nor an egress allowlist. */
        fun lacksEgressConfinement(manifest: String): Boolean {
            val yaml = PlaintextExposure.dockerComposeYaml(manifest).lowercase()
            val internalNetwork = yaml.lines().any { it.trim() == "internal: true" }
            return !internalNetwork && !yaml.contains("egress")
        }

        /** `environment:` entries (`- KEY=VALUE` or `KEY: VALUE`) and `--flag[=value]` tokens of a block. */
        private fun settings(block: String): List<Pair<String, String>> {
            val out = mutableListOf<Pair<String, String>>()
            var envIndent: Int? = null
            for (raw in block.lines()) {
                val line = raw.trim()
                if (line.isEmpty() || line.startsWith("#")) continue
                val indent = raw.indexOfFirst { it != ' ' }
                if (envIndent != null && indent <= envIndent) envIndent = null
                if (line == "environment:") { envIndent = indent; continue }
                if (envIndent != null) {
                    val entry = line.removePrefix("-").trim().trim('"', '\'')
                    val cut = entry.indexOfFirst { it == '=' || it == ':' }
                    if (cut > 0) out += entry.substring(0, cut).trim() to entry.substring(cut + 1).trim().trim('"', '\'')
                    continue
                }
                val tokens = line.split(' ', '\t').map { it.trim('"', '\'', ',', '[', ']') }
                for ((i, token) in tokens.withIndex()) {
                    if (!token.startsWith("--")) continue
                    val eq = token.indexOf('=')
                    out += if (eq > 0) token.substring(0, eq) to token.substring(eq + 1)
                    else token to (tokens.getOrNull(i + 1)?.takeIf { it.isNotEmpty() && !it.startsWith("--") } ?: "")
                }
            }
            return out
        }
    }
}
