package ai.galdator.confidential

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Derivations over the deploy log: what is running, and from which revision.
 * Per-service, not per-file: compose_up lists the services an active revision deploys;
 * entries without a list run all their services. An entry without file_sha256 takes the
 * hash a compose_up pinned for its commit and file.
 */
object DeployLog {

    /** For each running service, the log index of the first later compose_up of another file
     *  whose revision does not list it. Files that already displace a service of the same file
     *  in `alive` are not counted. */
    fun undecidableServices(
        actions: JsonArray,
        running: List<RunningService>,
        servicesIn: (Source) -> List<String>?,
        alive: List<RunningService> = emptyList()
    ): Map<String, Int> {
        /** A compose_up by log index, with its revision's service names, null when unknown. */
        class Up(val index: Int, val file: String, val names: Set<String>?)

        // A revision whose names are unknown counts as lacking every service.
        fun Up.lacks(name: String) = names?.contains(name) != true

        // For the same commit and file, a later compose_up's hash overwrites an earlier pin.
        val pins = pinnedHashes(actions)
        val ups = actions.mapIndexedNotNull { index, element ->
            val obj = element as? JsonObject ?: return@mapIndexedNotNull null
            if (obj.str("action") != "compose_up") return@mapIndexedNotNull null
            val file = obj.str("file") ?: return@mapIndexedNotNull null
            val commit = obj.str("commit") ?: return@mapIndexedNotNull null
            // The entry's own hash comes first, then the hash any compose_up pinned for this
            // commit and file.
            val fileSha256 = obj.str("file_sha256") ?: pins["$commit/$file"] ?: ""
            Up(index, file, servicesIn(Source(commit, file, fileSha256))?.toSet())
        }
        // Per file of a live service: the other files whose later compose_up lacks that service
        val intruders = mutableMapOf<String, MutableSet<String>>()
        for (service in alive) {
            val file = service.file ?: continue
            for (up in ups) {
                // Only strictly later entries of another file count, so a service is never
                // displaced by its own entry or its own file.
                if (up.index > service.entry && up.file != file && up.lacks(service.service)) {
                    intruders.getOrPut(file) { mutableSetOf() }.add(up.file)
                }
            }
        }
        val skew = mutableMapOf<String, Int>()
        for (slot in running) {
            val file = slot.file ?: continue
            // Whole-file rows name no service
            if (slot.service.isEmpty()) continue
            val intruded = intruders[file] ?: emptySet()
            // ups is in log order, so this takes the earliest displacing entry. Example: api from
            // a.yml at entry 2 and b.yml up at 5 without api gives skew["api"] = 5, unless b.yml
            // is among a.yml's intruders.
            val cutoff = ups.firstOrNull {
                it.index > slot.entry && it.file != file && it.file !in intruded && it.lacks(slot.service)
            }
            if (cutoff != null) skew[slot.service] = cutoff.index
        }
        return skew
    }

    /** Declared service names in a revision's compose text: top-level keys directly under
     *  `services:`. */
    fun serviceNames(compose: String): List<String> =
        PlaintextExposure.serviceBlocks(PlaintextExposure.dockerComposeYaml(compose)).mapNotNull {
            // Example: "web:" gives web, but a first line with an inline value, such as "web: {}",
            // yields no name.
            val key = it.substringBefore('\n').trim()
            if (key.endsWith(":")) key.dropLast(1) else null
        }

    data class Source(val commit: String, val file: String, val fileSha256: String)

    /** Digest the compose's default manager image is pinned to, null when there is none. */
    fun declaredManager(appCompose: String): String? =
        managerDefault.find(appCompose)?.groupValues?.get(1)

    /** Digest the attested sequence ran the manager on: the latest start, null before the first. */
    fun runningManager(actions: JsonArray): String? =
        actions.lastOrNull { it is JsonObject && it.str("action") == "compose_manager_started" }
            ?.let { (it as JsonObject).str("image") }
            ?.let { digestRef.find(it)?.groupValues?.get(1) }

    /** Default of the `${COMPOSE_MANAGER_IMAGE:-...}` substitution, capturing its digest. */
    private val managerDefault =
        Regex("""\${'$'}\{COMPOSE_MANAGER_IMAGE:-[^}@]*@sha256:([0-9a-f]{64})\}""")

    /**
     * Captures the first lowercase 64-digit hex digest in the reference; uppercase digits do not
     * match.
     */
    private val digestRef = Regex("""@sha256:([0-9a-f]{64})""")

    /** Rows for the services the log leaves running, from the newest entry naming each. */
    fun runningServices(
        actions: JsonArray,
        servicesIn: (Source) -> List<String>?
    ): List<RunningService> {
        fun row(file: String, source: Source, commit: String, obj: JsonObject, index: Int, service: String) =
            RunningService(
                service = service,
                file = file,
                fileSHA256 = source.fileSha256,
                commit = commit,
                tag = obj.str("tag"),
                since = obj.str("timestamp"),
                entry = index
            )

        val pins = pinnedHashes(actions)
        // Service names already claimed by a newer entry of any file, so each service gets at most
        // one row.
        val deployed = mutableSetOf<String>()
        // Files settled by a list-less entry, which covers the whole file
        val enumerated = mutableSetOf<String>()
        // Per file: the service names every newer compose_up revision of it declares
        val enumeration = mutableMapOf<String, Set<String>>()
        val rows = mutableListOf<RunningService>()
        for (index in actions.indices.reversed()) {
            val obj = actions[index] as? JsonObject ?: continue
            val action = obj.str("action")
            // Newest first: a compose_down hides the services it names from older entries
            if (action != "compose_up" && action != "compose_down") continue
            val file = obj.str("file") ?: continue
            val commit = obj.str("commit") ?: continue
            // A newer list-less entry already covers the whole file, so its older entries are
            // ignored.
            if (file in enumerated) continue
            val fileSha256 = obj.str("file_sha256") ?: pins["$commit/$file"] ?: ""
            val source = Source(commit, file, fileSha256)
            val listed = (obj["services"] as? JsonArray)?.mapNotNull {
                (it as? JsonPrimitive)?.contentOrNull
            }
            if (listed == null) enumerated.add(file)
            // Read before this entry updates it, so an entry is limited only by strictly newer
            // revisions.
            val limit = enumeration[file]
            if (action == "compose_up") {
                val declared = servicesIn(source)?.toSet()
                if (declared != null) enumeration[file] = limit?.intersect(declared) ?: declared
            }
            // An explicit services list wins over the names the revision declares.
            val services = listed ?: servicesIn(source)
            if (services == null) {
                // Service names unknown: one row for the whole file
                if (action == "compose_up") rows.add(row(file, source, commit, obj, index, ""))
                continue
            }
            // Names the file's newer revisions no longer declare get no row, here or in older entries
            val news = limit?.let { services.filter { name -> name !in it } } ?: emptyList()
            deployed.addAll(news)
            for (service in services) {
                // Skips names a newer entry of any file already claimed; a compose_down claims
                // names without adding rows.
                if (service in news || !deployed.add(service)) continue
                if (action == "compose_up") rows.add(row(file, source, commit, obj, index, service))
            }
        }
        return rows
    }

    /** Newest source per file among compose_up/compose_down entries that named no services. */
    fun wholeFileSources(actions: JsonArray): List<Source> {
        val pins = pinnedHashes(actions)
        val playing = mutableSetOf<String>()
        val out = mutableListOf<Source>()
        for (index in actions.indices.reversed()) {
            val obj = actions[index] as? JsonObject ?: continue
            if (obj.str("action") !in setOf("compose_up", "compose_down")) continue
            // Any services key excludes the entry, even an empty list.
            if (obj["services"] != null) continue
            val file = obj.str("file") ?: continue
            val commit = obj.str("commit") ?: continue
            // Only the newest qualifying entry per file is kept.
            if (!playing.add(file)) continue
            val fileSha256 = obj.str("file_sha256") ?: pins["$commit/$file"] ?: ""
            out.add(Source(commit, file, fileSha256))
        }
        return out
    }

    /** Every distinct (commit, file, file hash) a compose_up recorded, newest first. */
    fun upRevisionSources(actions: JsonArray): List<Source> {
        // Insertion order keeps each Source at its newest position and drops repeats, since Source
        // compares all three fields.
        val out = LinkedHashSet<Source>()
        for (element in actions.reversed()) {
            val obj = element as? JsonObject ?: continue
            if (obj.str("action") != "compose_up") continue
            val file = obj.str("file") ?: continue
            val commit = obj.str("commit") ?: continue
            // Entries without their own hash are skipped here, with no pinned hash borrowed.
            val fileSha256 = obj.str("file_sha256") ?: continue
            out.add(Source(commit, file, fileSha256))
        }
        return out.toList()
    }

    private fun pinnedHashes(actions: JsonArray): Map<String, String> = buildMap {
        for (element in actions) {
            val obj = element as? JsonObject ?: continue
            if (obj.str("action") != "compose_up") continue
            val commit = obj.str("commit") ?: continue
            val file = obj.str("file") ?: continue
            val fileSha256 = obj.str("file_sha256") ?: continue
            put("$commit/$file", fileSha256)
        }
    }
}
