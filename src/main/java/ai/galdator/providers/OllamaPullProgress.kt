/*
 * Serializable record of one Ollama model-pull progress update, flagging success and computing
 * download fraction from byte counts.
 */
package ai.galdator.providers

import kotlinx.serialization.Serializable

@Serializable
data class OllamaPullProgress(
    val status: String? = null,
    val digest: String? = null,
    val total: Long? = null,
    val completed: Long? = null,
    val error: String? = null,
) {
    val isSuccess: Boolean get() = status == "success"

    /**
     * Null unless both counts exist and total is positive; for example, completed 300 of total 200
     * gives 1.0.
     */
    val fractionCompleted: Double?
        get() = total?.let { t ->
            completed?.let { c ->
                if (t > 0) minOf(1.0, c.toDouble() / t.toDouble()) else null
            }
        }
}
