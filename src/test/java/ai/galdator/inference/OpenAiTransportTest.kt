package ai.galdator.inference

import ai.galdator.providers.Provider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class OpenAiTransportTest {
    private val ask = listOf(mapOf<String, Any?>("role" to "user", "content" to "hi"))

    private fun text(piece: String) = """{"id":"c1","choices":[{"index":0,"delta":{"content":${JsonPrimitive(piece)}}}]}"""

    private val stop = """{"id":"c1","choices":[{"index":0,"delta":{},"finish_reason":"stop"}],"usage":{"prompt_tokens":7,"completion_tokens":3}}"""

    private fun transport(server: LocalServer, effort: ReasoningEffort.For? = null) =
        OpenAiTransport("${server.base}/v1/chat/completions", "m", "key", providerName = "Local", effort = effort)

    @Test
    fun streamsTheTextInOrderAndReadsUsageAndFinishReason() = runBlocking {
        LocalServer { LocalServer.Sse(listOf(text("Hel"), text("lo "), text("world"), stop)) }.use { server ->
            val partials = mutableListOf<String>()
            val result = transport(server).runTurn(ask, false, emptyList()) { partials += it }

            assertEquals(listOf("Hel", "Hello ", "Hello world"), partials)
            assertEquals("Hello world", result.content)
            assertEquals("stop", result.finishReason)
            assertEquals(3, result.completionTokens)
            assertEquals(7, result.report.promptTokens)
            assertFalse(result.endedWithoutDone)
            assertEquals("Bearer key", server.requests.single().headers["authorization"])
        }
    }

    @Test
    fun reportsAStreamThatClosesBeforeDone() = runBlocking {
        LocalServer { LocalServer.Sse(listOf(text("Hel"), text("lo")), done = false) }.use { server ->
            val result = transport(server).runTurn(ask, false, emptyList()) {}

            assertEquals("Hello", result.content)
            assertTrue(result.endedWithoutDone)
            assertEquals(null, result.finishReason)
        }
    }

    @Test
    fun aRejectedKeyBecomesAProviderKeyRejection() = runBlocking {
        LocalServer { LocalServer.Json(401, """{"error":{"message":"invalid api key"}}""") }.use { server ->
            try {
                transport(server).runTurn(ask, false, emptyList()) {}
                fail("a 401 must throw")
            } catch (e: LlmError) {
                assertEquals(401, e.httpStatus)
                assertTrue(e.isKeyRejection)
                assertEquals(LlmError.Source.Provider("Local"), e.source)
                assertEquals("Local (http 401): invalid api key", e.userMessage)
                assertEquals("""{"error":{"message":"invalid api key"}}""", e.responseBody)
            }
        }
    }

    @Test
    fun reasoningFieldsTheProviderRefusedAreLeftOutOfTheRerun() = runBlocking {
        LocalServer { request ->
            if ("reasoning_effort" in request.body) {
                LocalServer.Json(400, """{"error":{"message":"Unrecognized request argument: reasoning_effort"}}""")
            } else {
                LocalServer.Sse(listOf(text("ok"), stop))
            }
        }.use { server ->
            val provider = Provider(id = "local", name = "Local", endpoint = "${server.base}/v1/chat/completions", model = "m")
            ReasoningControl.note(ReasoningControl.Effort(null), provider)
            try {
                val result = transport(server, ReasoningEffort.For(ReasoningEffort.THINK_HARDER, provider))
                    .runTurn(ask, false, emptyList()) {}

                assertEquals("ok", result.content)
                assertEquals(2, server.requests.size)
                assertTrue("reasoning_effort" in server.requests[0].body)
                assertFalse("reasoning_effort" in server.requests[1].body)
                assertTrue(ReasoningEffort.wasRefused(provider))
            } finally {
                ReasoningEffort.forgetRefusals()
                ReasoningControl.forget()
            }
        }
    }
}
