package ai.galdator.confidential

/** A project entry: name, repository, status and URL. */
data class ProjectLink(
    val name: String,
    val repo: String,
    val status: String,
    val url: String,
)
