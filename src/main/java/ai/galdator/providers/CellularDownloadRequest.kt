package ai.galdator.providers

/** A download of [model] held until the user answers [CellularDownloadGate]'s question. */
data class CellularDownloadRequest(
    val model: LocalModel,
    val reason: CellularDownloadGate.Reason,
)
