package ai.galdator.chat.imports

import ai.galdator.chat.AttachmentEntity
import ai.galdator.chat.MessageEntity
import ai.galdator.chat.ThreadEntity

/** The port imported chats are written through; each chat is one call. */
interface ImportStore {
    suspend fun hasThread(id: String): Boolean

    /** Writes a thread and its messages together. */
    suspend fun insertChat(thread: ThreadEntity, messages: List<MessageEntity>)

    /**
     * Writes a thread, its messages and their attachment rows together, then commits each staged
     * image file to the relative path its row names.
     */
    suspend fun insertChat(
        thread: ThreadEntity,
        messages: List<MessageEntity>,
        attachments: List<AttachmentEntity>,
        files: List<IngestedImage>,
    )
}
