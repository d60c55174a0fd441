package ai.galdator.app

/** Everything the confirmation step may show about a chosen file. */
data class ImportFile(val name: String? = null, val bytes: Long? = null, val modified: Long? = null)
