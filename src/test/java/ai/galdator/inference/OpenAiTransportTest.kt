package ai.galdator.inference

import ai.galdator.providers.Provider
import ai.galdator.stubs.Role
import ai.galdator.stubs.Settings
import ai.galdator.stubs.StandInServers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** OpenAiTransport against the OpenAI-compatible stand-in, which answers `Turn N: you said "…".` */
class OpenAiTransportTest {
    /**
     * The server reads these settings while it runs, so tests change them after start and its
     * replies follow.
     */
    private val settings = Settings(ports = mapOf(Role.OPENAI to 0))
    private val server = StandInServers.start(settings)
    private val ask = listOf(mapOf<String, Any?>("role" to "user", "content" to "hi"))

    private fun transport(key: String = "key", effort: ReasoningEffort.For? = null) =
        OpenAiTransport("${server.url(Role.OPENAI)}/v1/chat/completions", "stand-in-chat", key, providerName = "Local", effort = effort)

    @After fun stop() = server.close()

    @Test
    fun streamsTheTextInOrderAndReadsUsageAndFinishReason() = runBlocking {
        val partials = mutableListOf<String>()
        // The callback gets the whole text so far on each update, not just the new piece, as the
        // list below shows.
        val result = transport().runTurn(ask, false, emptyList()) { partials += it }

        assertEquals(listOf("Turn", "Turn 1:", "Turn 1: you", "Turn 1: you said", "Turn 1: you said \"hi\"."), partials)
        assertEquals("Turn 1: you said \"hi\".", result.content)
        assertEquals("stop", result.finishReason)
        assertEquals(5, result.completionTokens)
        // Token counts come from the stream's usage data, not from counting the text.
        assertEquals(1, result.report.promptTokens)
        assertFalse(result.endedWithoutDone)
        assertEquals("Bearer key", server.received.single().headers["authorization"])
    }

    @Test
    fun reportsAStreamThatClosesBeforeDone() = runBlocking {
        settings.endWithoutDone = true
        val result = transport().runTurn(ask, false, emptyList()) {}

        assertEquals("Turn 1: you said \"hi\".", result.content)
        assertTrue(result.endedWithoutDone)
        assertEquals(null, result.finishReason)
    }

    @Test
    fun aRejectedKeyBecomesAProviderKeyRejection() = runBlocking {
        // The server now wants "sk-right", so the "sk-wrong" sent below draws a 401.
        settings.apiKey = "sk-right"
        try {
            transport(key = "sk-wrong").runTurn(ask, false, emptyList()) {}
            fail("a 401 must throw")
        } catch (e: LlmError) {
            assertEquals(401, e.httpStatus)
            assertTrue(e.isKeyRejection)
            assertEquals(LlmError.Source.Provider("Local"), e.source)
            // The user message names the provider by providerName and shows only the key's "sk-"
            // start and last two characters.
            assertEquals("Local (http 401): Incorrect API key provided: sk-…ng.", e.userMessage)
        }
    }

    @Test
    fun reasoningFieldsTheProviderRefusedAreLeftOutOfTheRerun() = runBlocking {
        // The server rejects any request carrying reasoning_effort.
        settings.refusedFields = setOf("reasoning_effort")
        val provider = Provider(id = "local", name = "Local", endpoint = "${server.url(Role.OPENAI)}/v1/chat/completions", model = "stand-in-chat")
        // ReasoningControl and ReasoningEffort keep process-wide state, so the finally block
        // clears both for other tests.
        ReasoningControl.note(ReasoningControl.Effort(null), provider)
        try {
            val result = transport(effort = ReasoningEffort.For(ReasoningEffort.THINK_HARDER, provider))
                .runTurn(ask, false, emptyList()) {}

            assertEquals("Turn 1: you said \"hi\".", result.content)
            // Two requests: the first carried reasoning_effort; after the refusal the transport
            // reran the turn without it.
            assertEquals(listOf(true, false), server.received.map { "reasoning_effort" in it.body })
            assertTrue(ReasoningEffort.wasRefused(provider))
        } finally {
            ReasoningEffort.forgetRefusals()
            ReasoningControl.forget()
        }
    }
}
