package ai.galdator.confidential

/** A running service with the source file, commit and tag it was built from. */
data class RunningService(
    val service: String,
    val file: String?,
    val fileSHA256: String?,
    val commit: String?,
    val tag: String?,
    val since: String?,
    val undecidable: Boolean = false,
    val entry: Int = 0,
)
