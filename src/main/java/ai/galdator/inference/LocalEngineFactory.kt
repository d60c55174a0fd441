package ai.galdator.inference

/**
 * Opens engine handles.
 */
interface LocalEngineFactory {
    /**
     * Open an engine for [modelPath] with a window of [contextTokens]. [requireNpu] asks for the NPU.
     */
    suspend fun open(
        modelPath: String,
        contextTokens: Int,
        requireNpu: Boolean = false,
    ): LocalEngineHandle

    /**
     * Open for the given modality. By default this is the same as the text-only [open].
     */
    suspend fun open(
        modelPath: String,
        contextTokens: Int,
        requireNpu: Boolean,
        vision: Boolean,
    ): LocalEngineHandle = open(modelPath, contextTokens, requireNpu)

    /**
     * The window to actually open the engine at for [modelPath]; by default the [requested] one.
     */
    fun contextTokensFor(
        modelPath: String,
        requested: Int,
        requireNpu: Boolean,
    ): Int = requested

    /** Label for benchmark rows. */
    val backendLabel: String
}
