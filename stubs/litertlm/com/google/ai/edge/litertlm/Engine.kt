// STAND-IN for LiteRT-LM (com.google.ai.edge.litertlm), the on-device LLM runtime, whose engine is a
// native Android library that cannot load on this host. Only the members Galdator calls, written from
// those calls. It opens the model file it is given and answers from the conversation it holds
// (see Conversation.kt); it runs no neural network.
package com.google.ai.edge.litertlm

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/** Where the engine runs. The stand-in runs every backend on the JVM. */
sealed class Backend {
    class CPU(val threads: Int? = null, val prefillThreads: Int? = null) : Backend()
    class GPU : Backend()
    class NPU(val nativeLibraryDir: String) : Backend()
    class GOOGLE_TENSOR : Backend()
}

data class EngineConfig(
    val modelPath: String,
    val backend: Backend = Backend.CPU(),
    val visionBackend: Backend? = null,
    /** The context window in tokens; null leaves it unbounded. */
    val maxNumTokens: Int? = null,
    val maxNumImages: Int? = null,
    val cacheDir: String? = null,
)

/** Process-wide switches read when engines and conversations are created. */
object ExperimentalFlags {
    /** Conversations measure their turns for [Conversation.getBenchmarkInfo] only when this is on. */
    @Volatile var enableBenchmark: Boolean = false
    @Volatile var enableSpeculativeDecoding: Boolean? = null
    @Volatile var enableConversationConstrainedDecoding: Boolean = false
}

class Engine(val engineConfig: EngineConfig) : AutoCloseable {
    @Volatile private var initialized = false

    /** Opens the model file; a missing or unreadable file fails here, as the native loader does. */
    fun initialize() {
        val file = File(engineConfig.modelPath)
        if (!file.isFile) throw IOException("model file not found: ${engineConfig.modelPath}")
        RandomAccessFile(file, "r").use { it.length() }
        engineConfig.cacheDir?.let { File(it).mkdirs() }
        initialized = true
    }

    fun isInitialized(): Boolean = initialized

    fun createConversation(config: ConversationConfig = ConversationConfig()): Conversation {
        check(initialized) { "the engine is not initialized" }
        return Conversation(engineConfig, config)
    }

    override fun close() {
        initialized = false
    }
}

/** What a model bundle offers beyond plain decoding. */
interface LlmCapability {
    fun hasSpeculativeDecodingSupport(): Boolean
}

/** A model bundle opened for its metadata only. */
class ModelInfo private constructor(private val file: RandomAccessFile) : LlmCapability, AutoCloseable {
    /** The stand-in decodes without a drafter, so no bundle offers speculative decoding to it. */
    override fun hasSpeculativeDecodingSupport(): Boolean = false

    override fun close() = file.close()

    companion object {
        fun from(modelPath: String): ModelInfo = ModelInfo(RandomAccessFile(modelPath, "r"))
    }
}
