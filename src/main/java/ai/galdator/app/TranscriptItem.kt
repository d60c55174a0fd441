package ai.galdator.app

/**
 * One row in the transcript, identified by an explicit type rather than by position.
 */
sealed interface TranscriptItem {
    /** A debug-info row belonging to the given turn. */
    data class DebugInfo(val turn: Int) : TranscriptItem

    /** A conversation message, identified by its id. */
    data class Message(val id: String) : TranscriptItem

    /** The trailing working indicator. */
    data object Pending : TranscriptItem

    val isDebugInfo: Boolean get() = this is DebugInfo
}
