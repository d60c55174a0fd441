package ai.galdator.chat

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * local attachment files that have landed and are ready to ship.
 */
@Entity(
    tableName = "attachments",
    foreignKeys = [ForeignKey(
        entity = MessageEntity::class,
        parentColumns = ["id"],
        childColumns = ["messageId"],
        onDelete = ForeignKey.CASCADE,
    )],
    indices = [Index("messageId", "idx", unique = true)],
)
/**
 * the unique (messageId, idx) index allows one attachment per slot of a message, and rows cascade
 * away when their message is deleted.
 */
data class AttachmentEntity(
    @PrimaryKey val id: String,
    val messageId: String,
    val idx: Int,
    val mime: String,
    val width: Int,
    val height: Int,
    /** path relative to the attachments dir, resolved at read time against the current dir. */
    val path: String,
    val thumbnail: ByteArray,   // small preview image bytes
) {
    // arrays compare by content, not identity
    override fun equals(other: Any?): Boolean =
        other is AttachmentEntity &&
            id == other.id &&
            messageId == other.messageId &&
            idx == other.idx &&
            mime == other.mime &&
            width == other.width &&
            height == other.height &&
            path == other.path &&
            thumbnail.contentEquals(other.thumbnail)

    /**
     * id only: rows equal under equals share an id, so this stays consistent while skipping the
     * array.
     */
    override fun hashCode(): Int = id.hashCode()
}
