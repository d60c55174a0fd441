package ai.galdator.confidential

/** A titled link attached to a run step. */
data class RunLink(val title: String, val url: String) {
    /**
     * The same title and url always give the same id.
     */
    val id: String get() = "$title·$url"
}
