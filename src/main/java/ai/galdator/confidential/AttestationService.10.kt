package ai.galdator.confidential

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

object AttestationService {

    /** JSON instance used to decode compose manager actions. */
    private val json = Json { configureJson(this) }

    // ─── GPU Node Attestation types ───────────────────────────────────────────

    /** Normalized result parsed from the full GPU node attestation JSON blob. */
    data class GpuNodeReport(
        val arch: String? = null,                // from nvidia_payload
        val composeHash: String? = null,         // from info.compose_hash
        val composeManifest: String? = null,     // app_compose from info.tcb_info
        val actions: List<CmAction> = emptyList(), // parsed compose_manager_attestation.actions
        val signingAddress: String? = null,
        val intelQuote: String? = null,
        val modelName: String? = null,
        val reportData: String? = null,
    ) {

        /** A single compose manager action from compose_manager_attestation. */
        @Serializable
        data class CmAction(
            val action: String? = null,
            val file: String? = null,
            val commit: String? = null,
            val tag: String? = null,
            val timestamp: String? = null,
            @SerialName("file_sha256") val fileSha256: String? = null,
        )

        companion object {
            /**
             * Returns null only when the bytes do not parse to a JSON object; otherwise a report
             * is always returned, possibly with every field null.
             */
            fun decode(data: ByteArray): GpuNodeReport? {
                val root = runCatching { Json.parseToJsonElement(String(data)).jsonObject }.getOrNull()
                    ?: return null

                // nvidia_payload may be a JSON-encoded string or an object
                val nvidiaPayloadElem = root["nvidia_payload"]
                // A string payload is parsed a second time; if it is not a JSON object, or the
                // value is JSON null, arch ends up null rather than failing the decode.
                val nvidiaPayloadObj: JsonObject? = when (nvidiaPayloadElem) {
                    is JsonPrimitive -> nvidiaPayloadElem.contentOrNull
                        ?.let { runCatching { Json.parseToJsonElement(it).jsonObject }.getOrNull() }
                    is JsonObject -> nvidiaPayloadElem
                    else -> null
                }

                // Parse info block
                val infoObj = root["info"] as? JsonObject

                // Parse compose_manager_attestation if present
                val cmAttestationObj = root["compose_manager_attestation"] as? JsonObject

                // Uses the configured json instance, unlike the plain Json used for the raw tree.
                val actions = (cmAttestationObj?.get("actions")?.let { actionsElem ->
                    runCatching {
                        // Decoding is all-or-nothing: one malformed entry or a non-array "actions"
                        // drops the whole list to empty, as does a missing key, so empty can mean
                        // either.
                        actionsElem.jsonArray.map { json.decodeFromJsonElement(CmAction.serializer(), it) }
                    }.getOrNull()
                } ?: emptyList())

                // Extract nested tcb_info for compose manifest
                val tcbInfo = infoObj?.get("tcb_info") as? JsonObject

                // Each field is kept only when it is a JSON string, so "model_name": 7 or true
                // gives null, the same as an absent key.
                return GpuNodeReport(
                    arch = nvidiaPayloadObj?.let { obj ->
                        (obj["arch"] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
                    },
                    composeHash = (infoObj?.get("compose_hash") as? JsonPrimitive)
                        ?.takeIf { it.isString }?.contentOrNull,
                    composeManifest = (tcbInfo?.get("app_compose") as? JsonPrimitive)
                        ?.takeIf { it.isString }?.contentOrNull,
                    actions = actions,
                    signingAddress = (root["signing_address"] as? JsonPrimitive)
                        ?.takeIf { it.isString }?.contentOrNull,
                    intelQuote = (root["intel_quote"] as? JsonPrimitive)
                        ?.takeIf { it.isString }?.contentOrNull,
                    modelName = (root["model_name"] as? JsonPrimitive)
                        ?.takeIf { it.isString }?.contentOrNull,
                    reportData = (root["report_data"] as? JsonPrimitive)
                        ?.takeIf { it.isString }?.contentOrNull,
                )
            }
        }
    }
}
