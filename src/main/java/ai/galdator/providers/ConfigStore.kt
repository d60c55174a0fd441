package ai.galdator.providers

import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Owns [ConfigSnapshot]: reads and writes the config file and migrates from the
 * v1 legacy blobs.
 *
 * Writes go through a temp file and a rename, and mutations read-then-write the
 * in-memory snapshot, so it is a single-process design.
 */
class ConfigStore(
    private val file: File?,
    private val legacy: LegacyConfigSource = if (file != null) FlatFileLegacyConfig(file) else EmptyLegacyConfig,
    private val nowMs: () -> Long = System::currentTimeMillis,
    private val warn: (String) -> Unit = {},
) {
    private val json = Json {
        // Unknown keys are ignored on read, so extra fields do not fail the load.
        ignoreUnknownKeys = true
        prettyPrint = true
        // Default values are written out explicitly, so the file shows every field.
        encodeDefaults = true
    }

    /** The current in-memory copy. */
    var snapshot: ConfigSnapshot = ConfigSnapshot.empty
        private set

    /** True when the last [load] migrated providers from v1. */
    var didMigrate: Boolean = false
        private set

    /**
     * Why [load] could not recover stored data: the config file or the legacy
     * providers blob was unreadable. Null when nothing stored failed to read.
     */
    var loadFailure: String? = null
        private set

    /** Read the config file. Missing or flat-shaped → migrate from the v1 stores.
     *  Unreadable → quarantine the file, then fall back to the v1 stores. */
    fun load(): ConfigLoad {
        // Both flags describe only the latest load, so they are cleared first.
        loadFailure = null
        didMigrate = false
        val f = file ?: run {
            // With no file, the in-memory snapshot is only revalidated.
            snapshot = snapshot.validated(warn)
            return ConfigLoad.Ok(snapshot, healed = false)
        }
        if (f.exists()) {
            try {
                val root = json.parseToJsonElement(f.readText()).jsonObject
                // A flat-shaped file is a legacy config and goes through migration below.
                if (!FlatFileLegacyConfig.isFlatShape(root)) {
                    val decoded = json.decodeFromJsonElement(ConfigSnapshot.serializer(), root)
                    // This throw is caught below like any parse error, so a newer-schema file is
                    // moved aside and the load falls back to the v1 stores.
                    if (decoded.version > 2) throw FutureVersion(decoded.version)
                    snapshot = decoded.validated(warn)
                    // healed is true only when validation altered what was decoded.
                    return ConfigLoad.Ok(snapshot, healed = snapshot != decoded)
                }
            } catch (e: Exception) {
                warn("[config] could not read stored config: $e")
                loadFailure = "The saved connection list could not be read (${e.message})."
                quarantineUnreadableFile()
            }
        }
        // This is reached when the file is missing, flat-shaped or was just quarantined.
        snapshot = migrateFromLegacy().validated(warn)
        // A successful migration reports Ok even after a quarantine; loadFailure still keeps the
        // reason.
        return when {
            didMigrate -> ConfigLoad.Ok(snapshot, healed = false, migrated = true)
            loadFailure != null -> ConfigLoad.Quarantined(
                preservedAt = quarantineFile?.path ?: f.path,
                reason = loadFailure!!,
            )
            else -> ConfigLoad.Empty
        }
    }

    /** Move an unreadable file aside so later writes do not overwrite it. */
    private fun quarantineUnreadableFile() {
        val source = file ?: return
        val quarantine = quarantineFile ?: return
        runCatching {
            // Only one preserved copy exists: an earlier one is replaced, and the rename gets a
            // free target.
            if (quarantine.exists()) quarantine.delete()
            check(source.renameTo(quarantine)) { "rename failed" }
            warn("[config] unreadable config preserved at ${quarantine.name}")
        }.onFailure { warn("[config] could not preserve unreadable config: $it") }
    }

    private fun migrateFromLegacy(): ConfigSnapshot {
        // A missing blob or an empty list yields an empty snapshot, leaves didMigrate false and
        // does not freeze the legacy source.
        val raw = legacy.providersJSON ?: return ConfigSnapshot.empty
        val providers = try {
            json.decodeFromString(ListSerializer(Provider.serializer()), raw)
        } catch (e: Exception) {
            warn("[config] legacy providers blob did not decode: $e")
            loadFailure = "The saved connection list could not be read (${e.message})."
            return ConfigSnapshot.empty
        }
        if (providers.isEmpty()) return ConfigSnapshot.empty

        val lastUsed = HashMap<String, Long>()
        // An unreadable recents blob only drops the last-used times.
        val recentsRaw = legacy.whereRecentsJSON?.let { blob ->
            runCatching { json.parseToJsonElement(blob).jsonArray }.getOrNull()
                ?: run {
                    warn("[config] legacy recents blob did not decode; migrating without lastUsedAt")
                    null
                }
        }
        for (entry in recentsRaw.orEmpty()) {
            val obj = entry as? JsonObject ?: continue
            // Entries that lack an id, or whose time is not numeric, are skipped.
            val pid = (obj["providerID"] as? JsonPrimitive)?.contentOrNull ?: continue
            val mid = (obj["modelID"] as? JsonPrimitive)?.contentOrNull ?: continue
            val recordedAt = obj["recordedAt"]?.jsonPrimitive?.doubleOrNull ?: continue
            // recordedAt counts seconds from 2001-01-01, so the offset is added before scaling to
            // epoch milliseconds. For example, 0 becomes 978_307_200_000 and 1.5 becomes
            // 978_307_201_500.
            val ms = ((recordedAt + SWIFT_REFERENCE_DATE_EPOCH_SECONDS) * 1000).toLong()
            val key = ProviderConfigProjection.rowKey(pid, mid)
            // Keep the latest time per row.
            if (lastUsed[key]?.let { it >= ms } == true) continue
            lastUsed[key] = ms
        }

        didMigrate = true
        // The legacy blob is kept but never written again.
        legacy.freeze()
        warn("[config] migrated ${providers.size} provider(s) from v1; the legacy blob is kept and will not be written again")
        return ProviderConfigProjection.snapshot(
            providers,
            legacy.currentProviderID,
            ConfigSnapshot.empty,
            lastUsed,
            nowMs(),
        )
    }

    /** Replace the snapshot and persist it through a temp file and a rename.
     *  A failed write is reported through [warn]; the in-memory snapshot stays. */
    fun write(newSnapshot: ConfigSnapshot) {
        // The snapshot is replaced before the disk write, so a failed write leaves memory newer
        // than the file.
        snapshot = newSnapshot.validated(warn)
        val f = file ?: return
        runCatching {
            f.parentFile?.mkdirs()
            // The temp file sits beside the target so the rename stays within one directory.
            val tmp = File(f.parentFile, f.name + ".tmp")
            tmp.writeText(json.encodeToString(ConfigSnapshot.serializer(), snapshot))
            // A false result from renameTo becomes an exception, which is then reported through
            // warn.
            check(tmp.renameTo(f)) { "rename failed" }
        }.onFailure { warn("[config] failed to write config: $it") }
    }

    fun save(snapshot: ConfigSnapshot) {
        write(snapshot)
    }

    /**
     * Rebuild from the live rows, carrying forward what the current snapshot knows.
     */
    fun save(
        providers: List<Provider>,
        currentProviderID: String?,
        lastUsed: Map<String, Long> = emptyMap(),
    ) {
        // The current snapshot is the base, so data the rows do not carry is kept.
        write(ProviderConfigProjection.snapshot(providers, currentProviderID, snapshot, lastUsed, nowMs()))
    }

    // ---------- mutations ----------

    /** Stamp the last-use time of one equipped row; does nothing when the row is absent. */
    fun stampUse(serverID: String, modelID: String, atMs: Long = nowMs()) {
        // Only the first matching row is stamped.
        val index = snapshot.equipped.indexOfFirst { it.serverID == serverID && it.modelID == modelID }
        if (index < 0) return
        val rows = snapshot.equipped.toMutableList()
        rows[index] = rows[index].copy(lastUsedAt = atMs)
        write(snapshot.copy(equipped = rows))
    }

    /** Remove one equipped row; writes nothing when no row matched. */
    fun forget(serverID: String, modelID: String) {
        val equipped = snapshot.equipped.filterNot { it.serverID == serverID && it.modelID == modelID }
        // An unchanged size means no row matched.
        if (equipped.size == snapshot.equipped.size) return
        write(snapshot.copy(equipped = equipped))
    }

    /**
     * Store what a probe learned about one existing server; a null argument
     * leaves that field unchanged.
     */
    fun recordProbe(serverID: String, kind: ServerKind?, servedModels: List<String>?) {
        val index = snapshot.servers.indexOfFirst { it.id == serverID }
        if (index < 0) return
        var server = snapshot.servers[index]
        if (kind != null) server = server.copy(kind = kind)
        if (servedModels != null) server = server.copy(servedModels = servedModels)
        val servers = snapshot.servers.toMutableList().also { it[index] = server }
        write(snapshot.copy(servers = servers))
    }

    /**
     * Collect the capabilities each model reports (the first one per model id wins),
     * apply them to this server's equipped rows, and return them.
     */
    fun adoptCapabilities(
        models: List<KnownModel>,
        serverID: String,
    ): Map<String, ModelCapabilities> {
        val proven = LinkedHashMap<String, ModelCapabilities>()
        for (model in models) {
            val caps = ModelCapabilities.fromCapabilitySet(model.capabilities) ?: continue
            // The first model reporting an id decides its capabilities, and later duplicates are
            // ignored.
            proven.putIfAbsent(model.id, caps)
        }
        // An empty result returns without touching the snapshot.
        if (proven.isEmpty()) return proven

        var changed = false
        val equipped = snapshot.equipped.map { m ->
            val caps = proven[m.modelID] ?: return@map m
            if (m.serverID == serverID && m.capabilities != caps) {
                changed = true
                m.copy(capabilities = caps)
            } else {
                m
            }
        }
        // Write only when a row actually changed.
        if (changed) write(snapshot.copy(equipped = equipped))
        // This map includes models that have no equipped row.
        return proven
    }

    /** The stored capabilities of one equipped row, if any. */
    fun capabilities(serverID: String, modelID: String): ModelCapabilities? =
        snapshot.equipped.firstOrNull { it.serverID == serverID && it.modelID == modelID }?.capabilities

    /**
     * [p] with its model capabilities filled in from the stored rows when it has
     * none and names a model.
     */
    fun refilled(p: Provider): Provider = when {
        // A provider with an empty model name has no row to look up.
        p.modelCapabilities != null || p.model.isEmpty() -> p
        else -> capabilities(p.id, p.model)?.let { p.copy(modelCapabilities = it) } ?: p
    }

    /** The model list cached for a server, if any. */
    fun servedModels(serverID: String): List<String>? =
        snapshot.servers.firstOrNull { it.id == serverID }?.servedModels

    /** The kind recorded for a server, if any. */
    fun kind(serverID: String): ServerKind? =
        snapshot.servers.firstOrNull { it.id == serverID }?.kind

    /**
     * Remove one equipped row and drop the model from its server's cached model list.
     */
    fun forgetModel(serverID: String, modelID: String) {
        // Unlike forget, this writes even when nothing matched.
        val equipped = snapshot.equipped.filterNot { it.serverID == serverID && it.modelID == modelID }
        val servers = snapshot.servers.map {
            // A server with no cached list keeps null rather than an empty list.
            if (it.id != serverID) it else it.copy(servedModels = it.servedModels?.filterNot { m -> m == modelID })
        }
        write(snapshot.copy(equipped = equipped, servers = servers))
    }

    companion object {
        /** Seconds from 1970 to 2001-01-01 — the bridge for the v1 recents dates. */
        const val SWIFT_REFERENCE_DATE_EPOCH_SECONDS = 978_307_200.0

        /** A store with no backing file. */
        fun inMemory(): ConfigStore = ConfigStore(file = null, legacy = EmptyLegacyConfig)
    }

    /** Thrown when the stored config has a schema version newer than this build reads. */
    class FutureVersion(version: Int) :
        Exception("config schema v$version was written by a newer version of galdator")

    /**
     * Where a damaged config file is preserved, or null when there is no file.
     */
    val quarantineFile: File?
        get() = file?.let { File(it.parentFile, "${it.nameWithoutExtension}.corrupt.json") }
}
