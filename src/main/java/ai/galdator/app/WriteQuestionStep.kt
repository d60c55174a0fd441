package ai.galdator.app

import ai.galdator.app.imaging.ImageDecodeFrame
import ai.galdator.chat.ChatRepository

import kotlinx.coroutines.flow.update

/**
 * Writes the user's question: optionally clears stored messages from a point in time,
 * adds the user message, titles the conversation from it, and attaches the saved images
 * to the user bubble.
 */
internal suspend fun ChatViewModel.writeQuestionStep(
    repository: ChatRepository,
    targetConversationId: String,
    clearFromMs: Long?,
    userId: String,
    userPrompt: String,
    askedAtMs: Long,
    decodedImages: List<ImageDecodeFrame.Decoded>,
) {
    // The clear runs before the add. Done afterwards, a delete "since" that time could also remove
    // the new user message.
    clearFromMs?.let { repository.deleteMessagesSince(targetConversationId, it) }
    repository.addMessage(
        id = userId,
        threadId = targetConversationId,
        role = "user",
        content = userPrompt,
        now = askedAtMs,
    )
    // image-only sends still get a sensible history title
    val titleSource = if (userPrompt.isBlank() && decodedImages.isNotEmpty()) {
        // The title counts the images, since there is no prompt text to use.
        ChatRepository.imagesTitle(decodedImages.size)
    } else {
        userPrompt
    }
    repository.titleFromFirstMessage(targetConversationId, titleSource)
    // the user bubble shows the saved images
    if (decodedImages.isNotEmpty()) {
        val saved = saveImages(userId, decodedImages)
        // Only the message whose id is userId gets the images. If it is not in the state yet, the
        // list is left unchanged.
        _state.update { s ->
            s.copy(
                messages = s.messages.map { m ->
                    if (m.id == userId) m.copy(images = saved) else m
                },
            )
        }
    }
}
