package ai.galdator.providers

import kotlinx.serialization.Serializable

// One configured provider entry.
@Serializable
data class Server(
    val id: String,
    val name: String,
    val endpoint: String,
    @Serializable(with = ServerKindSerializer::class)
    val kind: ServerKind = ServerKind.OPENAI_COMPATIBLE,
    val requiresAPIKey: Boolean = true,
    val authHeaderName: String? = null,
    val extraParams: Map<String, String> = emptyMap(),
    val maxMessages: Int? = null,
    val hasBuiltInGrounding: Boolean = false,
    val omitSystemPrompt: Boolean = false,
    val supportsModelBrowsing: Boolean = false,
    val activeModelID: String? = null,
    val presetDescription: String? = null,
    val signupURL: String? = null,
    val servedModels: List<String>? = null,
)
