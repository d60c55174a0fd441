package ai.galdator.app

/**
 * Process-lifetime memory of which disclosures the user has opened, kept
 * outside the composition so it survives items being disposed. Keyed by
 * each disclosure's id.
 */
object DisclosureState {
    /**
     * Only expanded ids are stored; an id never set reads as collapsed.
     */
    private val expanded = HashSet<String>()

    fun isExpanded(id: String): Boolean = id in expanded

    fun setExpanded(
        id: String,
        value: Boolean,
    ) {
        if (value) expanded.add(id) else expanded.remove(id)
    }
}
