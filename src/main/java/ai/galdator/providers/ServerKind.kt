package ai.galdator.providers

import kotlinx.serialization.Serializable

/** The raw values are what gets persisted. */
@Serializable(with = ServerKindSerializer::class)
enum class ServerKind(val rawValue: String) {
    /**
     * Changing a rawValue makes stored rows decode as OPENAI_COMPATIBLE.
     */
    ON_DEVICE("onDevice"),
    OLLAMA("ollama"),
    LM_STUDIO("lmStudio"),
    OPENAI_COMPATIBLE("openAICompatible"),
}
