/*
 * Holds the serializable configuration state: servers, equipped model rows and an optional
 * selected row id. Provider views are not stored but computed by ProviderConfigProjection from the
 * whole snapshot on each read. validated returns a repaired copy in a fixed order: it filters rows
 * by known server ids, drops duplicates, then clears a selection with no kept row and finally
 * reconciles each server's active model. Warnings go to a caller-supplied callback, which does
 * nothing by default.
 */
package ai.galdator.providers

import kotlinx.serialization.Serializable

@Serializable
data class ConfigSnapshot(
    val version: Int = CURRENT_VERSION,
    val servers: List<Server> = emptyList(),
    val equipped: List<EquippedModel> = emptyList(),
    val currentEquippedID: String? = null,
) {
    /**
     * Each read runs a full projection, and selectedProviderId runs its own.
     */
    val providers: List<Provider>
        get() = ProviderConfigProjection.providers(this).providers

    val selectedProviderId: String?
        get() = ProviderConfigProjection.providers(this).currentProviderID

    fun rows(serverID: String): List<EquippedModel> =
        equipped.filter { it.serverID == serverID }

    val isEmpty: Boolean
        get() = servers.isEmpty() && equipped.isEmpty()

    /**
     * Drops rows whose server is gone, duplicates, and a dangling selection,
     * then points each server's active model at a model it still holds.
     */
    fun validated(warn: (String) -> Unit = {}): ConfigSnapshot {
        val serverIds = servers.map { it.id }.toSet()
        val seen = HashSet<ProviderConfigProjection.RowKey>()
        val kept = mutableListOf<EquippedModel>()
        var dropped = 0
        var deduped = 0
        for (row in equipped) {
            if (row.serverID !in serverIds) {
                dropped += 1
                continue
            }
            val key = ProviderConfigProjection.rowKey(row.serverID, row.modelID)
            // The first row for a server and model key wins, so rows A and B both on s1/m1 keep A
            // and leave deduped at 1.
            if (seen.add(key)) kept += row else deduped += 1
        }
        if (dropped > 0) warn("[config] dropped $dropped equipped row(s) with no server")
        if (deduped > 0) warn("[config] collapsed $deduped duplicate equipped row(s)")

        // Resolved against kept rows, so a selection whose row was dropped or collapsed above
        // becomes null.
        val selection = currentEquippedID
            ?.let { id -> kept.find { it.id == id } }
            ?.id
        if (currentEquippedID != null && selection == null) {
            warn("[config] cleared a selection pointing at a model that is no longer equipped")
        }
        // Only rows with isEquipped count as held, in row order, so firstOrNull below takes the
        // earliest such row.
        val heldModelIdsByServer = kept.filter { it.isEquipped }
            .groupBy { it.serverID }
            .mapValues { (_, rows) -> rows.map { it.modelID } }

        val selected = selection?.let { id -> kept.find { it.id == id } }
        val reconciledServers = servers.map { server ->
            val heldModelIds = heldModelIdsByServer[server.id].orEmpty()
            val activeModelID = server.activeModelID
            when {
                // The selected row's model wins even when that row is not marked isEquipped.
                selected != null && selected.serverID == server.id ->
                    server.copy(activeModelID = selected.modelID)
                // A stale or missing active model falls back to the server's first equipped model
                // (a retired row is not held), or null if it holds none.
                activeModelID != null && activeModelID !in heldModelIds ->
                    server.copy(activeModelID = heldModelIds.firstOrNull())
                activeModelID == null -> server.copy(activeModelID = heldModelIds.firstOrNull())
                else -> server
            }
        }
        return copy(
            servers = reconciledServers,
            equipped = kept,
            currentEquippedID = selection,
        )
    }

    companion object {
        const val CURRENT_VERSION = 2
        val empty = ConfigSnapshot()
    }
}
