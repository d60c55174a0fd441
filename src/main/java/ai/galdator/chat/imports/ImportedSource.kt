package ai.galdator.chat.imports

/** A cited source on an adopted message. */
data class ImportedSource(
    val url: String,
    val title: String?,
)
