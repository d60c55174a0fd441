/*
 * Event variants for a parsed stream: text, keyed reasoning text, indexed tool-call fragments with
 * optional parts, a finish reason, and an end marker.
 */
package ai.galdator.inference

internal sealed interface SseEvent {
    data class Content(val text: String) : SseEvent
    data class Reasoning(val key: String, val text: String) : SseEvent
    data class ToolCallFragment(
        val index: Int,
        val id: String?,
        val name: String?,
        val argumentsDelta: String?
    ) : SseEvent
    data class Finish(val reason: String) : SseEvent
    data object Done : SseEvent
}
