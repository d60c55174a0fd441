package ai.galdator.inference

/** A tool a recovery call may use: its name, its parameter names and which of them are required. */
data class RecoveryToolSpec(
    val name: String,
    val paramNames: List<String>,
    val requiredParams: List<String>,
)
