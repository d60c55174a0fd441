package ai.galdator.confidential

/** Whole-record DCAP posture a detail view renders per panel. [gateway]/[model]/[gpu] are null when no quote result is present; [listed] is one per listed enclave. */
public data class RecordDcapVerification(
    val gateway: DcapVerification? = null,
    val model: DcapVerification? = null,
    val gpu: DcapVerification? = null,
    /** The model-manager enclave's quote DCAP result, null when there is none. */
    val manager: DcapVerification? = null,
    val listed: List<DcapVerification> = emptyList(),
    /** Per-model model-manager quote DCAP results. Like [manager], these are left out of the
     * aggregate postures below. */
    val listedManagers: List<DcapVerification?> = emptyList(),
) {
    /**
     * Gateway, model and gpu come before listed enclaves, and manager results are never included.
     * This order decides which reason surfaces first.
     */
    private val present: List<DcapVerification> get() = listOfNotNull(gateway, model, gpu) + listed

    val hasHardFailure: Boolean get() = present.any { it.isHardFailure }

    val hasUnchecked: Boolean get() = present.any { it.isUnchecked }

    /** First unchecked reason among the present quotes. */
    val uncheckedReason: String? get() = present.firstNotNullOfOrNull { v ->
        if (v is DcapVerification.Unchecked) v.reason else null
    }

    /** The weakest TCB status among verified quotes. null when no quote was verified. */
    val worstTcbStatus: DcapTcbStatus?
        get() {
            val statuses = present.mapNotNull { (it as? DcapVerification.Verified)?.tcbStatus }
            // Checks run worst-first, so one revoked quote outranks everything: [UP_TO_DATE,
            // OUT_OF_DATE] gives OUT_OF_DATE, and adding REVOKED gives REVOKED.
            if (DcapTcbStatus.REVOKED in statuses) return DcapTcbStatus.REVOKED
            if (DcapTcbStatus.OTHER in statuses) return DcapTcbStatus.OTHER
            if (DcapTcbStatus.CONFIGURATION_NEEDED in statuses) return DcapTcbStatus.CONFIGURATION_NEEDED
            if (DcapTcbStatus.OUT_OF_DATE in statuses) return DcapTcbStatus.OUT_OF_DATE
            // An empty list means no quote verified; otherwise none of the statuses checked above
            // appeared.
            if (statuses.isEmpty()) return null
            return DcapTcbStatus.UP_TO_DATE
        }

    /** True when every present quote verified and there is at least one — the all-green aggregate row. */
    val allPresentVerified: Boolean get() = present.isNotEmpty() && present.all { it.isVerified }

    /** First failure surfaced as a single line (e.g. `listed enclave 2 quote — bad signature`); null unless a panel failed or has a revoked or unaccepted TCB status. */
    val failureReason: String? get() {
        // Listed enclaves are numbered from 1, so listed[0] reports as "listed enclave 1".
        val labeled = listOf("gateway" to gateway, "model" to model, "gpu" to gpu) +
            listed.mapIndexed { i, v -> "listed enclave ${i + 1}" to v }
        for ((label, v) in labeled) {
            // Unchecked and absent panels never yield a reason here, so a record whose quotes are
            // all unchecked returns null.
            when (v) {
                is DcapVerification.Failed -> return "$label quote — ${v.reason}"
                is DcapVerification.Verified ->
                    if (v.tcbStatus == DcapTcbStatus.REVOKED) return "$label quote — TCB revoked by Intel"
                    else if (!v.tcbStatus.isAccepted) return "$label quote — TCB status ${v.tcbStatus.rawValue} is not accepted (only up to date or out of date)"
                is DcapVerification.Unchecked, null -> Unit
            }
        }
        return null
    }
}
