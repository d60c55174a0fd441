package ai.galdator.ondevice

import ai.galdator.inference.LiteRTTransport
import ai.galdator.inference.LocalEngineCache
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** A local turn through the engine cache and the LiteRT-LM factory, over the stand-in engine. */
class OnDeviceTurnTest {
    @Test
    fun streamsTheReplyWithHistoryTrimmedToTheWindow() = runBlocking {
        val dir = Files.createTempDirectory("litert").toFile()
        val model = dir.resolve("gemma.litertlm").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        val logs = mutableListOf<String>()
        val cache = LocalEngineCache(LiteRtLmEngineFactory(dir.path, log = { logs += it }))
        val transport = LiteRTTransport(model.path, 1, contextTokens = 1024, cache = cache, log = { logs += it })
        // Six turns of about 250 estimated tokens each: together they overflow the 1024-token
        // window, and only the newest two fit beside the answer's reserve.
        val history = (1..6).map { i ->
            mapOf<String, Any?>("role" to if (i % 2 == 1) "user" else "assistant", "content" to "turn $i ".padEnd(1000, 'w'))
        }
        val messages = listOf(mapOf<String, Any?>("role" to "system", "content" to "You are terse.")) +
            history + mapOf<String, Any?>("role" to "user", "content" to "what next")
        val partials = mutableListOf<String>()
        try {
            val result = transport.runTurn(messages, false, emptyList()) { partials += it }

            // The engine held one earlier user turn, so it answers turn 2.
            assertEquals("echo (turn 2): what next", result.content)
            assertEquals(result.content, partials.last())
            assertTrue(partials.size > 1)
            assertTrue(logs.any { "trimmed history to 2/6 turns" in it })
        } finally {
            cache.evictAll()
            dir.deleteRecursively()
        }
    }
}
