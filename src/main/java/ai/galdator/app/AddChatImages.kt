package ai.galdator.app

import ai.galdator.app.imaging.ImageDecodeFrame
import ai.galdator.chat.ChatRepository

/** Stores one chat's decoded images as attachments and returns them as chat images. */
internal suspend fun addChatImages(
    repo: ChatRepository,
    chatId: String,
    list: List<ImageDecodeFrame.Decoded>,
): List<ChatImage> = repo.addAttachments(
    chatId,
    list.map {
        // Arguments are positional, so their order must match NewAttachment's constructor; ids and
        // paths come from the repository.
        ChatRepository.NewAttachment(it.mime, it.width, it.height, it.image, it.thumbnail)
    },
).map { ChatImage(it.id, it.mime, it.width, it.height, it.path, it.thumbnail) }
