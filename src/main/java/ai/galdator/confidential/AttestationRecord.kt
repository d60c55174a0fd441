package ai.galdator.confidential

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Compose-manager quote from `gpu_node_report.compose_manager_attestation.quote`. Null when
 * absent.
 */
val AttestationRecord.managerQuote: String?
    get() = ((gpuNodeReport?.get("compose_manager_attestation") as? JsonObject)
        ?.get("quote") as? JsonPrimitive)
        ?.content
