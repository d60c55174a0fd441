package ai.galdator.app

class ChatScreenItemsIndexedKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any {
        // Maps a lazy-list index to the caller's key for that item.
        return key.invoke(index, items[index])
    }
}
