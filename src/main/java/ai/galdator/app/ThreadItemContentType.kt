package ai.galdator.app

import ai.galdator.chat.ThreadEntity

class ThreadItemContentType(
    private val items: List<ThreadEntity>,
) : (Int) -> Any? {
    // All rows share the default content type.
    override fun invoke(index: Int): Any? {
        // Reading the item makes an out-of-range index throw.
        items[index]
        return null
    }
}
