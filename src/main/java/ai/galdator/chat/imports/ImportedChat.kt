package ai.galdator.chat.imports

/**
 * One chat as a source read it. [source] is the source's prefix and, with [sourceId], names the
 * thread it is stored under; [skippedBefore] counts the items of this chat that could not be read.
 */
class ImportedChat(
    val source: String,
    val sourceId: String,
    val title: String?,
    val messages: List<ImportedMessage>,
    skippedBefore: Int = 0,
    /** The export may hold only part of this chat. */
    val mayBeIncomplete: Boolean = false,
) {
    /** The items of this chat that could not be read. */
    val itemsSkipped: Int = skippedBefore
}
