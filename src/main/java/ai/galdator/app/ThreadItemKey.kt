/*
 * Wraps a key function over the thread list to give each row's key.
 */
package ai.galdator.app

import ai.galdator.chat.ThreadEntity

class ThreadItemKey(
    private val key: (Int, ThreadEntity) -> Any,
    private val items: List<ThreadEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
