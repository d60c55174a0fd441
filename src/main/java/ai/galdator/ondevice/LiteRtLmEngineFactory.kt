package ai.galdator.ondevice

import ai.galdator.inference.LocalRole
import com.google.ai.edge.litertlm.Contents
import com.google.ai.edge.litertlm.Message

/**
 * Builds the LiteRT-LM message for [role] carrying [text].
 *
 * LiteRT-LM models every turn as a role-specific message ([Message.user], [Message]`.model`, …), so a role
 * has to be carried as the matching factory call rather than an attribute on a shared base message.
 */
internal fun liteRtMessage(role: LocalRole, text: String): Message = when (role) {
    // No else branch, so a new LocalRole fails to compile until it is mapped here.
    LocalRole.SYSTEM -> Message.system(text)
    LocalRole.USER -> Message.user(text)
    LocalRole.MODEL -> Message.model(text)
    // A tool-role message carries its text as contents.
    LocalRole.TOOL -> Message.tool(Contents.of(text))
}
