package ai.galdator.providers

import java.net.URI

/**
 * A provider that reaches the same server under several display names (a hand-entered
 * copy of a catalog preset, a legacy seed, or a self-hosted host under a generic name)
 * must be treated as one machine.
 */

/**
 * The normalized machine identity of a self-hosted keyless endpoint: `host:port` plus a
 * normalized path. Two entries with the same non-null identity reach the same server.
 * Endpoints that are not self-hosted or that take a key yield `null`, so they never
 * dedupe by host.
 */
val Provider.machineIdentity: String?
    get() {
        // Keyed or hosted endpoints return null so they never merge by host.
        if (!isSelfHosted || requiresAPIKey) return null
        val raw = openAIBaseUrl ?: return null
        val uri = runCatching { URI(raw) }.getOrNull() ?: return null
        val host = uri.host ?: return null
        val port = if (uri.port >= 0) uri.port.toString() else ""
        val path = (uri.path ?: "").lowercase().trimEnd('/')
        return "${host.lowercase()}:$port$path"
    }

/** Remove [modelID] from the equipment set, repointing the active model on a miss. */
fun Provider.unequipping(modelID: String): Provider {
    val remaining = equipped.filterNot { it == modelID }
    // When the active model is removed it becomes the first remaining one, or empty.
    val newModel = if (model == modelID) remaining.firstOrNull().orEmpty() else model
    // An empty set is stored as null.
    return copy(equippedModelIds = remaining.ifEmpty { null }).withModel(newModel)
}
