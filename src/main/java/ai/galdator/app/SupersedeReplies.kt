/*
 * Hands a Replace outcome's reply ids, with the question, ask time and new reply, to the
 * repository's supersede.
 */
package ai.galdator.app

import ai.galdator.chat.ChatRepository
import ai.galdator.chat.MessageEntity

internal suspend fun supersedeReplies(
    repository: ChatRepository,
    outcome: ReplySupersession.Outcome.Replace,
    question: MessageEntity,
    askedAtMs: Long,
    reply: MessageEntity,
) {
    // toList turns replyIDs into the List that supersede takes.
    repository.supersede(outcome.replyIDs.toList(), question, askedAtMs, reply)
}
