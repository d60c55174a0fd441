package ai.galdator.chat.imports

/** The persisted, renderable shape of a cited source. */
data class StoredSource(
    val url: String,
    val domain: String,
    val title: String,
)
