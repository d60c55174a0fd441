// STAND-IN for LiteRT-LM's conversation (see Engine.kt): only the members Galdator calls. It runs no
// model: each reply echoes the user's message, naming the turn it answers, and is streamed a token at a
// time. It holds the whole conversation in its context window as an engine does: the system
// instruction, tool descriptions, earlier messages and its own replies all count, and a message that
// does not fit the engine's window fails the send.
package com.google.ai.edge.litertlm

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class ThinkingConfig(val enabled: Boolean)

data class ConversationConfig(
    val systemInstruction: Contents? = null,
    val initialMessages: List<Message> = emptyList(),
    val tools: List<ToolProvider> = emptyList(),
    /** The most tokens one reply may have; null leaves only the window as the limit. */
    val maxOutputTokens: Int? = null,
    /** Kept for the caller; the stand-in has no thinking phase. */
    val thinkingConfig: ThinkingConfig? = null,
)

/** Measurements of the conversation's last turn. */
class BenchmarkInfo(
    val timeToFirstTokenInSecond: Double,
    val lastPrefillTokenCount: Int,
    val lastDecodeTokenCount: Int,
    val lastPrefillTokensPerSecond: Double,
    val lastDecodeTokensPerSecond: Double,
)

class Conversation internal constructor(
    private val engine: EngineConfig,
    private val config: ConversationConfig,
) : AutoCloseable {
    private val context = ArrayList<Message>(config.initialMessages)

    /** Tokens of the context that earlier turns already processed. */
    private var processed = 0
    private var benchmark: BenchmarkInfo? = null

    @Volatile private var cancelled = false
    @Volatile private var closed = false

    fun sendMessage(text: String): Message = sendMessage(Message.user(text))

    fun sendMessage(message: Message): Message {
        val turn = Turn(message)
        try {
            for (piece in turn.pieces) if (!turn.take(piece)) break
        } finally {
            turn.end()
        }
        return Message.model(turn.reply.toString())
    }

    /** Streams the reply as one model message per token. */
    fun sendMessageAsync(message: Message): Flow<Message> = flow {
        val turn = Turn(message)
        try {
            for (piece in turn.pieces) {
                if (!turn.take(piece)) break
                emit(Message.model(piece))
            }
        } finally {
            turn.end()
        }
    }

    /** Stops the reply being generated after its current token. */
    fun cancelProcess() {
        cancelled = true
    }

    fun getBenchmarkInfo(): BenchmarkInfo {
        check(ExperimentalFlags.enableBenchmark) { "benchmarking is not enabled" }
        return benchmark ?: throw IllegalStateException("no turn has run in this conversation")
    }

    override fun close() {
        closed = true
    }

    private inner class Turn(message: Message) {
        private val started = System.nanoTime()
        private val prefill: Int
        private val prefillNanos: Long
        private var firstTokenAt = 0L
        private var decoded = 0
        val pieces: List<String>
        val reply = StringBuilder()

        init {
            check(!closed) { "the conversation is closed" }
            cancelled = false
            val images = message.contents.contents.count { it is Content.ImageBytes }
            if (images > 0 && engine.visionBackend == null) {
                throw IllegalStateException("this engine was created without a vision backend")
            }
            engine.maxNumImages?.let { max ->
                if (images > max) throw IllegalArgumentException("$images images exceed the engine's $max")
            }
            val total = tokens(config.systemInstruction?.contents.orEmpty()) +
                config.tools.sumOf { tokenize(it.tool.getToolDescriptionJsonString()).size } +
                (context + message).sumOf { tokens(it.contents.contents) }
            val window = engine.maxNumTokens ?: Int.MAX_VALUE
            if (total >= window) {
                throw IllegalStateException("the input of $total tokens does not fit the $window-token context window")
            }
            context += message
            prefill = total - processed
            processed = total
            val turnNumber = context.count { it.role == Message.Role.USER }
            val text = message.contents.contents.filterIsInstance<Content.Text>().joinToString("\n") { it.text }
            val heading = "echo (turn $turnNumber" + (if (images > 0) ", $images image(s)" else "") + ")"
            val room = minOf(config.maxOutputTokens ?: Int.MAX_VALUE, window - total)
            pieces = tokenize(if (text.isEmpty()) heading else "$heading: $text").take(room)
            prefillNanos = System.nanoTime() - started
        }

        /** Records one decoded token; false once the caller cancelled the turn. */
        fun take(piece: String): Boolean {
            if (cancelled) return false
            if (decoded == 0) firstTokenAt = System.nanoTime()
            decoded++
            reply.append(piece)
            return true
        }

        fun end() {
            context += Message.model(reply.toString())
            processed += decoded
            if (!ExperimentalFlags.enableBenchmark) return
            val decodeNanos = System.nanoTime() - (if (decoded > 0) firstTokenAt else started)
            benchmark = BenchmarkInfo(
                timeToFirstTokenInSecond = if (decoded > 0) (firstTokenAt - started) / 1e9 else 0.0,
                lastPrefillTokenCount = prefill,
                lastDecodeTokenCount = decoded,
                lastPrefillTokensPerSecond = prefill / seconds(prefillNanos),
                lastDecodeTokensPerSecond = decoded / seconds(decodeNanos),
            )
        }
    }

    private companion object {
        /** What one image costs in the window. */
        const val IMAGE_TOKENS = 256

        /** The stand-in's tokens: up to four characters with the whitespace before them. */
        val TOKEN = Regex("""\s*\S{1,4}""")

        fun tokenize(text: String): List<String> = TOKEN.findAll(text).map { it.value }.toList()

        fun tokens(contents: List<Content>): Int = contents.sumOf {
            when (it) {
                is Content.Text -> tokenize(it.text).size
                is Content.ImageBytes -> IMAGE_TOKENS
            }
        }

        fun seconds(nanos: Long): Double = maxOf(nanos, 1L) / 1e9
    }
}
