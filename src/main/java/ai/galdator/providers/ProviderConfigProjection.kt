/*
 * Converts between a flat list of Provider records and a ConfigSnapshot of servers plus equipped
 * model rows, in both directions. snapshot builds the servers and rows from providers and reuses
 * rows from the previous snapshot by their server|model key, so ids and timestamps carry over. It
 * then appends a capped set of retired rows. providers rebuilds Provider records from rows whose
 * isEquipped is true, and maps the selected row back to its server id.
 */
package ai.galdator.providers

object ProviderConfigProjection {
    data class Projection(val providers: List<Provider>, val currentProviderID: String?)

    /** The "server|model" key of one equipped row. */
    typealias RowKey = String

    /**
     * For server "a" and model "m" the key is "a|m"; rows from different snapshots are matched
     * only through this key.
     */
    fun rowKey(serverID: String, modelID: String): RowKey =
        "$serverID|$modelID"

    fun snapshot(
        providers: List<Provider>,
        currentProviderID: String?,
        previous: ConfigSnapshot = ConfigSnapshot.empty,
        lastUsed: Map<String, Long> = emptyMap(),
        nowMs: Long = System.currentTimeMillis(),
    ): ConfigSnapshot {
        val prevServers = previous.servers.associateBy { it.id }
        val prevEquipped = previous.equipped.associateBy { rowKey(it.serverID, it.modelID) }

        val servers = mutableListOf<Server>()
        val equipped = mutableListOf<EquippedModel>()
        var selected: String? = null

        for (provider in providers) {
            val prior = prevServers[provider.id]
            servers += Server(
                id = provider.id, name = provider.name, endpoint = provider.endpoint,
                kind = when {
                    // Local providers are always ON_DEVICE; other servers keep their previous
                    // kind, and new ones default to OPENAI_COMPATIBLE.
                    provider.isLocal -> ServerKind.ON_DEVICE
                    else -> prior?.kind ?: ServerKind.OPENAI_COMPATIBLE
                },
                requiresAPIKey = provider.requiresAPIKey, authHeaderName = provider.authHeaderName,
                extraParams = provider.extraParams, maxMessages = provider.maxMessages,
                hasBuiltInGrounding = provider.hasBuiltInGrounding,
                omitSystemPrompt = provider.omitSystemPrompt,
                supportsModelBrowsing = provider.supportsModelBrowsing,
                activeModelID = provider.model.ifEmpty { null },
                presetDescription = prior?.presetDescription,
                signupURL = prior?.signupURL,
                servedModels = prior?.servedModels,
            )

            for (modelID in provider.equipped) {
                val key = rowKey(provider.id, modelID)
                // Reusing the previous row keeps its id and addedAt stable across snapshots;
                // only newly equipped models are stamped with nowMs.
                var row = prevEquipped[key]
                    ?: EquippedModel(serverID = provider.id, modelID = modelID, addedAt = nowMs)
                // Capabilities are written only to the row of the provider's active model; other
                // rows keep whatever they already had.
                provider.modelCapabilities?.let { caps ->
                    if (modelID == provider.model) row = row.copy(capabilities = caps)
                }
                // lastUsedAt only moves forward: a stored 100 with a stamp of 90 stays 100, while
                // a stamp of 120 replaces it.
                lastUsed[key]?.let { stamp ->
                    if (row.lastUsedAt == null || row.lastUsedAt!! < stamp) row = row.copy(lastUsedAt = stamp)
                }
                // If the current provider's active model is not in its equipped list, nothing is
                // selected and currentEquippedID stays null.
                if (provider.id == currentProviderID && modelID == provider.model) selected = row.id
                // Clearing unequippedAt re-equips a row that an earlier snapshot had retired.
                equipped += row.copy(unequippedAt = null)
            }
        }

        // Retired rows must still have a server, so rows of removed providers are dropped here.
        val serverIDs = servers.map { it.id }.toSet()
        val equippedKeys = equipped.map { rowKey(it.serverID, it.modelID) }.toSet()
        // Keep the most recently used rows that are no longer equipped, marked as unequipped.
        val retired = previous.equipped
            .filter { rowKey(it.serverID, it.modelID) !in equippedKeys }
            .filter { it.lastUsedAt != null && it.serverID in serverIDs }
            .sortedByDescending { it.lastUsedAt ?: Long.MIN_VALUE }
            .take(RETIRED_ROW_LIMIT)
            .map { it.copy(unequippedAt = it.unequippedAt ?: nowMs) }
        equipped += retired

        return ConfigSnapshot(servers = servers, equipped = equipped, currentEquippedID = selected).validated()
    }

    fun providers(snapshot: ConfigSnapshot): Projection {
        // groupBy keeps snapshot order, so each server's rows appear in the order of the equipped
        // list.
        val activeByServer = snapshot.equipped.filter { it.isEquipped }.groupBy { it.serverID }
        val providers = snapshot.servers.map { server ->
            val rows = activeByServer[server.id].orEmpty()
            // If no active model is stored, the first equipped row's model is used, otherwise the
            // empty string.
            val model = server.activeModelID ?: rows.firstOrNull()?.modelID.orEmpty()
            Provider(
                id = server.id, name = server.name, endpoint = server.endpoint, model = model,
                authHeaderName = server.authHeaderName, requiresAPIKey = server.requiresAPIKey,
                supportsModelBrowsing = server.supportsModelBrowsing,
                maxMessages = server.maxMessages, hasBuiltInGrounding = server.hasBuiltInGrounding,
                omitSystemPrompt = server.omitSystemPrompt, extraParams = server.extraParams,
                localModelID = if (server.kind == ServerKind.ON_DEVICE) model.ifEmpty { null } else null,
                equippedModels = rows.map { it.modelID }.ifEmpty { null },
                modelCapabilities = rows.firstOrNull { it.modelID == model }?.capabilities,
            )
        }
        // Null when nothing is selected or no row has the stored id.
        val currentProviderID = snapshot.currentEquippedID
            ?.let { id -> snapshot.equipped.firstOrNull { it.id == id }?.serverID }
        return Projection(providers, currentProviderID)
    }

    /**
     * Limits the retired rows kept in one snapshot across all servers, newest lastUsedAt first.
     */
    const val RETIRED_ROW_LIMIT = 12
}
