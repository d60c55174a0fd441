package ai.galdator.app

import ai.galdator.confidential.EverydayAuditState

/** The node-audit facts the disclosure tick reads for one model node. */
data class ModelNodeAudit(
    /** This node's last audited state; null when there is none. */
    val state: EverydayAuditState?,
    /**
     * Human-language bundle-leak exposure.
     * Null when there is nothing to show.
     */
    val leaksExposure: String?,
)
