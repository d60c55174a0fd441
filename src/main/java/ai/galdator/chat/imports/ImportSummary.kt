package ai.galdator.chat.imports

/**
 * What an import did (or, in a dry run, would do): chats written, chats found already present,
 * their messages and images, and what could not be read.
 */
data class ImportSummary(
    val chatsImported: Int = 0,
    val chatsAlreadyHere: Int = 0,
    val messagesImported: Int = 0,
    val imagesImported: Int = 0,
    /** Image parts kept as a placeholder line because their image could not be ingested. */
    val imagesSkipped: Int = 0,
    /** Elements, messages and chats that could not be read. */
    val itemsSkipped: Int = 0,
    /** Some chat may have been cut short in the export. */
    val mayBeIncomplete: Boolean = false,
)
