/*
 * Holds a conversation's system message, tool descriptions, output-token limit, thinking flag and
 * role-tagged transcript together.
 */
package ai.galdator.inference

data class KeptConversation(
    val systemMessage: String?,
    val toolDescriptions: List<String>,
    val maxOutputTokens: Int,
    val enableThinking: Boolean,
    val transcript: List<Pair<LocalRole, String>>,
)
