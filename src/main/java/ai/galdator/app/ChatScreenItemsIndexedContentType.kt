package ai.galdator.app

class ChatScreenItemsIndexedContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Every item shares the default (null) content type.
        items[index]
        // An out-of-range index still throws above. Every row shares type null.
        return null
    }
}
