package ai.galdator.chat.search

/** A chat index operation failed. */
class ChatSearchIndexException(
    val operation: String,
    message: String,
) : Exception("chat index $operation failed: $message")
