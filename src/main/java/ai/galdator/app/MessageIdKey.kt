/*
 * Keys each chat message by its id, so equal ids give equal keys.
 */
package ai.galdator.app

internal object MessageIdKey : (ChatMessage) -> Any {
    override fun invoke(m: ChatMessage): Any = m.id
}
