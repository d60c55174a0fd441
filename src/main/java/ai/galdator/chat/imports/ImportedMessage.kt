package ai.galdator.chat.imports

/**
 * One adopted message, with its content split into text and placeholder parts.
 */
data class ImportedMessage(
    val sourceId: String,
    val role: Role,
    val parts: List<Part>,
    val createdAtMs: Long,
    val sources: List<ImportedSource> = emptyList(),
) {
    /**
     * The stored string, not the enum name, is the form each role takes when persisted.
     */
    enum class Role(val stored: String) {
        USER("user"),
        ASSISTANT("assistant"),
    }

    sealed interface Part {
        enum class Kind { IMAGE, FILE }

        data class Text(val text: String) : Part

        /**
         * A placeholder may carry no name or image, so readers must handle both being null.
         */
        data class Placeholder(
            val kind: Kind,
            val name: String? = null,
            val image: ImportedImage? = null,
        ) : Part
    }

    /** The placeholders, in the order they appear in the message. */
    val placeholders: List<Part.Placeholder> get() = parts.filterIsInstance<Part.Placeholder>()
}
