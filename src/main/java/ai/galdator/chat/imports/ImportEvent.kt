package ai.galdator.chat.imports

/** One step of an import, as a source reads it from the export. */
sealed interface ImportEvent {
    /** A chat ready to be written. */
    data class Chat(val chat: ImportedChat) : ImportEvent

    /** [count] raw elements that could not be read. */
    data class Skipped(val count: Int) : ImportEvent
}
