package ai.galdator.providers

/** A model bundle for an on-device NPU. */
data class NpuBundle(
    val fileName: String,
    val revision: String,
    val sizeMB: Int,
    val minMemoryGB: Int,
    val maxTokens: Int,
    val sha256: String = "",
    val chipLabel: String = "Tensor",
    val seesImages: Boolean = false,
)
