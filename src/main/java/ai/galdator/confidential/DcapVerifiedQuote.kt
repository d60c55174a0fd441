package ai.galdator.confidential

/**
 * The Quote fields that the native verifier validated: the TCB status, `mr_config_id` and
 * `report_data`. It is the result of verifying, not a secret.
 */
data class DcapVerifiedQuote(
    /** Raw dcap-qvl TCB-info status. */
    val status: String,
    /** mr_config_id hex. */
    val mrConfigIdHex: String,
    /** Report data hex. */
    val reportDataHex: String,
)
