package ai.galdator.providers

import kotlinx.serialization.Serializable

/**
 * Model capability flags.
 */
@Serializable(with = ModelCapabilitiesSerializer::class)
data class ModelCapabilities(val rawValue: Int = 0) {

    operator fun plus(other: ModelCapabilities): ModelCapabilities =
        ModelCapabilities(rawValue or other.rawValue)

    /**
     * True only when every bit of flag is set, e.g. (TOOLS + VISION) contains TOOLS, but not TOOLS
     * + AUDIO. NONE is contained in every value.
     */
    operator fun contains(flag: ModelCapabilities): Boolean =
        (rawValue and flag.rawValue) == flag.rawValue

    companion object {
        val NONE = ModelCapabilities(0)
        val TOOLS = ModelCapabilities(1 shl 0)
        val VISION = ModelCapabilities(1 shl 1)
        /**
         * fromOllama never sets this flag.
         */
        val UPLOADS = ModelCapabilities(1 shl 2)
        val AUDIO = ModelCapabilities(1 shl 3)
        val THINKING = ModelCapabilities(1 shl 4)
        val COMPLETION = ModelCapabilities(1 shl 5)
        val EMBEDDING = ModelCapabilities(1 shl 6)
        val INSERT = ModelCapabilities(1 shl 7)

        /** Map raw Ollama capability strings into our flags. */
        fun fromOllama(raw: List<String>): ModelCapabilities {
            var v = 0
            for (s in raw) {
                // Matching ignores case; unknown strings add nothing, repeats are harmless, and an
                // empty list yields NONE.
                v = v or when (s.lowercase()) {
                    "tools" -> TOOLS.rawValue
                    "vision" -> VISION.rawValue
                    "audio" -> AUDIO.rawValue
                    "thinking" -> THINKING.rawValue
                    "completion" -> COMPLETION.rawValue
                    "embedding" -> EMBEDDING.rawValue
                    "insert" -> INSERT.rawValue
                    else -> 0
                }
            }
            return ModelCapabilities(v)
        }
    }
}
