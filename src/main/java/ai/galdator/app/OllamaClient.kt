package ai.galdator.app

/** What the app reads from a model reference before it hands the reference to an Ollama server. */
internal object OllamaClient {
    private val part = Regex("""^(.+)-(\d{5})-of-(\d{5})\.gguf$""", RegexOption.IGNORE_CASE)

    /**
     * The group (the file name before `-0000k-of-N.gguf`) when [url] names a later part of a
     * sharded GGUF, or null: the first part stands for the whole model, and other references
     * are not parts.
     */
    fun partGgufGroup(url: String): String? {
        val m = part.find(url.substringBefore('?').substringBefore('#')) ?: return null
        return m.groupValues[1].takeIf { m.groupValues[2].toInt() > 1 }
    }
}
