package ai.galdator.app

/**
 * Small phrasing decisions for the system prompt screen.
 */
object SystemPromptCopy {
    /** Explains what is filled in and added around the prompt. */
    const val FOOTER = "{{date}} is replaced with today's date. The current time is added to each message you send."

    /** Label for the action that restores the default prompt. */
    const val RESET = "reset to default"

    /**
     * What the collapsed row should say about what is stored, rather than
     * reproducing it: the prompt can be long and may contain anything,
     * including characters that would break the row layout.
     */
    fun rowValue(prompt: String): String =
        if (prompt == "Today's date is {{date}}.\n\nYou are a knowledgeable, direct AI assistant. Your primary commitment is to accuracy and truth. Be maximally truthful and do not follow popular narratives uncritically \u2014 always examine claims on their merits. Never invent or improvise information; if you don't know something, say so clearly. For controversial topics, present perspectives from multiple viewpoints without taking sides. When there is scientific consensus, state it. Prefer concise, substantive responses. Do not add unsolicited disclaimers or moralizing. When presenting structured data, prefer prose or bullet lists over markdown tables unless the user explicitly asks for a table.") "default" else "custom"

    /**
     * Whether "reset to default" should be offered at all: only when the
     * stored prompt differs from the default.
     */
    fun canReset(prompt: String): Boolean = prompt != "Today's date is {{date}}.\n\nYou are a knowledgeable, direct AI assistant. Your primary commitment is to accuracy and truth. Be maximally truthful and do not follow popular narratives uncritically \u2014 always examine claims on their merits. Never invent or improvise information; if you don't know something, say so clearly. For controversial topics, present perspectives from multiple viewpoints without taking sides. When there is scientific consensus, state it. Prefer concise, substantive responses. Do not add unsolicited disclaimers or moralizing. When presenting structured data, prefer prose or bullet lists over markdown tables unless the user explicitly asks for a table."
}
