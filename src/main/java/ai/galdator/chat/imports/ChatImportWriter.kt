package ai.galdator.chat.imports

import ai.galdator.chat.AttachmentEntity
import ai.galdator.chat.ChatRepository
import ai.galdator.chat.MessageEntity
import ai.galdator.chat.ThreadEntity
import java.net.URI

/**
 * Writes imported chats through an [ImportStore]. Every decision about chats, messages, roles,
 * titles and ordering lives here; each importer only maps its input onto [ImportedChat].
 *
 * Each chat is committed with one [ImportStore.insertChat] call: the thread, its messages and,
 * when there are any, its attachment rows together with the staged images. A chat already present
 * (per [ImportStore.hasThread]) is skipped and counted as such.
 *
 * An image part is handed to [ImageIngest] when one is configured; a part whose image cannot be
 * ingested becomes a placeholder line in the message text and is counted as a skipped image. A
 * message left with neither text nor attachments is skipped, and so is a chat left with no
 * messages, in which case its staged images are deleted.
 */
class ChatImportWriter(
  private val store: ImportStore,
  private val encodeSources: (List<StoredSource>) -> String,
  private val onProgress: (ImportSummary) -> Unit = {},
  private val images: ImageIngest? = null,
  // Dry run: the import's logic without writing anything. Staged images are deleted instead of
  // committed, and the summary reports what a real run would.
  private val dryRun: Boolean = false,
  // Raw elements consumed so far, skipped items included.
  private val onElements: (Int) -> Unit = {},
) {
  var elementsRead = 0
    private set

  // Dry run only. The store never changes during a dry run, so the thread ids seen so far are
  // remembered here to count a repeated chat as already present.
  private val counted = HashSet<String>()

  suspend fun write(events: Sequence<ImportEvent>): ImportSummary {
    var summary = ImportSummary()
    for (event in events) {
      summary =
        when (event) {
          is ImportEvent.Chat -> chat(event.chat, summary)
          is ImportEvent.Skipped -> summary.copy(itemsSkipped = summary.itemsSkipped + event.count)
        }
      // A Skipped event stands for count raw elements, while a chat is one element however many
      // messages it holds.
      elementsRead += if (event is ImportEvent.Skipped) event.count else 1
      onProgress(summary)
      onElements(elementsRead)
    }
    return summary
  }

  private suspend fun chat(chat: ImportedChat, before: ImportSummary): ImportSummary {
    // The id is built only from the source and its id, so importing the same export again finds
    // the thread and skips it instead of duplicating it.
    val threadId = chat.source + ":" + chat.sourceId
    // Already present: skipped and counted as such.
    if (store.hasThread(threadId) || (dryRun && threadId in counted)) {
      return before.copy(chatsAlreadyHere = before.chatsAlreadyHere + 1)
    }
    // A chat's own skipped items and incompleteness are counted only when it is actually
    // processed, not when it is already present.
    var summary =
      before.copy(itemsSkipped = before.itemsSkipped + chat.itemsSkipped, mayBeIncomplete = before.mayBeIncomplete || chat.mayBeIncomplete)

    val rows = ArrayList<MessageEntity>()
    val attached = ArrayList<AttachmentEntity>()
    val materialized = ArrayList<IngestedImage>()
    var previous = 0L
    for (message in chat.messages) {
      val id = threadId + ":" + message.sourceId
      val texts = ArrayList<String>()
      val messageAttachments = ArrayList<AttachmentEntity>()
      var part = 0
      for (item in message.parts) {
        when (item) {
          is ImportedMessage.Part.Text -> texts.add(item.text)
          is ImportedMessage.Part.Placeholder ->
            if (item.kind != ImportedMessage.Part.Kind.IMAGE || images == null) {
              // File part, or images turned off for this import.
              texts.add(line(item))
            } else {
              // Image parts are numbered in order; the number names the attachment and is its
              // position, whether or not the image could be ingested.
              val index = part++
              val attachmentId = id + "#" + index
              // The payload is produced only here, after ingestion is known to be configured, so a
              // disabled import never loads image bytes.
              val payload = item.image?.payload?.invoke()
              val attachment = if (payload != null) images.ingest(payload, attachmentId) else null
              if (attachment == null) {
                texts.add(line(item))
                summary = summary.copy(imagesSkipped = summary.imagesSkipped + 1)
              } else {
                messageAttachments.add(
                  AttachmentEntity(
                    id = attachmentId,
                    messageId = id,
                    idx = index,
                    mime = attachment.mime,
                    width = attachment.width,
                    height = attachment.height,
                        path = attachment.relativePath,
                    thumbnail = attachment.thumbnail,
                  )
                )
                materialized.add(attachment)
              }
            }
        }
      }
      val content = texts.joinToString("\n\n")
      // Only a message whose text is empty and that kept no attachment is dropped. An image that
      // failed to ingest still leaves its placeholder text.
      if (content.isEmpty() && messageAttachments.isEmpty()) {
        summary = summary.copy(itemsSkipped = summary.itemsSkipped + 1)
        continue
      }
      // Timestamps strictly increase within a chat.
      val createdAt =
        if (message.createdAtMs > previous) message.createdAtMs else previous + 1
      previous = createdAt
      rows.add(
        MessageEntity(
          id = id,
          threadId = threadId,
          role = message.role.stored,
          content = content,
          timestamp = createdAt,
          sourcesJson = encodeSources(message.sources.stored()),
        )
      )
      attached.addAll(messageAttachments)
    }

    // No message survived: drop the staged images and skip the chat.
    if (rows.isEmpty()) {
      for (image in materialized) image.pending.delete()
      // The whole dropped chat counts as a single skipped item.
      return summary.copy(itemsSkipped = summary.itemsSkipped + 1)
    }

    // Falls back to the first kept message when no user message survived; rows is known to be
    // non-empty here.
    val first = rows.firstOrNull { it.role == "user" } ?: rows.first()
    val thread =
      ThreadEntity(
        id = threadId,
        // The imported title, else one from the first user message, else one from the number of
        // images that message carries.
        title =
          chat.title
            ?: ChatRepository.titleFrom(first.content)
              ?: attached.count { it.messageId == first.id }.takeIf { it > 0 }?.let(ChatRepository::imagesTitle),
        timestamp = previous,
        )

    if (dryRun) {
      counted.add(threadId)
      // Nothing will promote these staged files.
      for (image in materialized) image.pending.delete()
    } else {
      // One transaction per chat.
      if (attached.isEmpty()) {
        store.insertChat(thread, rows)
      } else {
        store.insertChat(thread, rows, attached, materialized)
      }
    }
    return summary.copy(
        chatsImported = summary.chatsImported + 1,
        messagesImported = summary.messagesImported + rows.size,
        imagesImported = summary.imagesImported + attached.size,
    )
  }

  /** Duplicate urls are dropped; the first citation and its title are kept. */
  private fun List<ImportedSource>.stored(): List<StoredSource> {
    val seen = HashSet<String>()
    val list = ArrayList<ImportedSource>()
    for (source in this) {
      // add returns false for a url already seen, so later duplicates are dropped in their
      // original order.
      if (seen.add(source.url)) list.add(source)
    }
    return list.map {
        StoredSource(
            url = it.url,
            domain = domainOf(it.url),
            title = it.title?.takeIf { title -> title.isNotEmpty() } ?: domainOf(it.url),
        )
    }
  }

  companion object {
    const val FILE_PLACEHOLDER: String = "[file not imported]"

    const val IMAGE_PLACEHOLDER: String = "[image not imported]"

    /**
     * What one placeholder part turns into: the bare marker, or `[image not imported: photo.png]`
     * when the part is named.
     */
    fun line(p: ImportedMessage.Part.Placeholder): String {
      val base =
        if (p.kind == ImportedMessage.Part.Kind.IMAGE) IMAGE_PLACEHOLDER else FILE_PLACEHOLDER
      // dropLast(1) removes the closing bracket so the name fits inside it: "[image not imported"
      // + ": photo.png" + "]".
      return if (p.name != null) base.dropLast(1) + ": " + p.name + "]" else base
    }

    /** The host of a url, or the url itself when it cannot be read. */
    fun domainOf(url: String): String = runCatching { URI(url).host }.getOrNull() ?: url
  }
}
