package ai.galdator.providers

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * `LegacyConfigSource` for configs where both the providers list and the
 * current selection live in flat top-level keys. Reading them is a single
 * JSON parse, so a missing/unreadable file is just "no migration payload".
 *
 * [freeze] keeps a copy of the original as `<name>.v1.json`, so the data
 * stays recoverable.
 */
class FlatFileLegacyConfig(private val file: File) : LegacyConfigSource {

    /** The parsed file, or null when it is unreadable or not in the flat shape. */
    private val root: JsonObject? by lazy {
        // Missing file, malformed JSON and a non-object top level all throw inside runCatching, so
        // each ends as a null root.
        runCatching { Json.parseToJsonElement(file.readText()).jsonObject }
            .getOrNull()
            ?.takeIf { isFlatShape(it) }
    }

    override val providersJSON: String? get() =
        root?.get("providers")?.jsonArray?.toString()

    /**
     * A non-primitive value gives null through the safe cast; a JSON null gives null through
     * contentOrNull.
     */
    override val currentProviderID: String? get() =
        (root?.get("selectedProviderId") as? JsonPrimitive)?.contentOrNull

    /** Flat-config files carry no recents block. */
    override val whereRecentsJSON: String? get() = null

    override fun freeze() {
        val copy = File(file.parentFile, "${file.nameWithoutExtension}.v1.json")
        // Only a parsed flat-shape file is copied, and an existing copy is never overwritten, so
        // repeated calls keep the first snapshot. A failed copy is ignored.
        if (root != null && !copy.exists()) {
            runCatching { file.copyTo(copy) }
        }
    }

    companion object {
        /** The legacy shape: a `providers` key and no `servers` key. */
        fun isFlatShape(obj: JsonObject): Boolean =
            "providers" in obj && "servers" !in obj
    }
}
