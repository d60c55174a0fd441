package ai.galdator.inference

import ai.galdator.stubs.Role
import ai.galdator.stubs.Settings
import ai.galdator.stubs.StandInServers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** A streamed web_search call runs against the Brave stand-in, and the next model round carries its sources. */
class GroundedToolRoundTest {
    @Test
    fun aStreamedWebSearchCallFeedsItsSourcesToTheNextRound() = runBlocking {
        val servers = StandInServers.start(Settings(ports = mapOf(Role.OPENAI to 0, Role.BRAVE to 0)))
        val found = mutableListOf<GroundingSource>()
        val events = object : StreamCallbacks {
            override fun onText(text: String) {}
            override fun onSourcesFound(sources: List<GroundingSource>) { found += sources }
        }
        BraveWebSearchTool.endpoint = "${servers.url(Role.BRAVE)}/res/v1/llm/context"
        try {
            // Asked to search, the chat stand-in calls the tool with the user's words, then cites the tool's result.
            val answer = GenerationEngine(
                OpenAiTransport("${servers.url(Role.OPENAI)}/v1/chat/completions", "stand-in-chat", "key"),
                listOf(BraveWebSearchTool(servers.settings.braveKey)),
                events,
            ).run(emptyList(), "Search the web: when did Apollo 11 land on the Moon?")

            val apollo = "https://space.example.com/apollo-11"
            assertEquals("According to [Apollo 11: the first Moon landing]($apollo): Apollo 11 landed on the Moon on July 20, 1969.", answer)
            val search = servers.received.single { it.role == Role.BRAVE }
            // The query is the user's whole prompt, percent-encoded (spaces as %20), followed by
            // more parameters after the "&".
            assertTrue(search.uri.startsWith("/res/v1/llm/context?q=Search%20the%20web%3A%20when%20did%20Apollo%2011%20land%20on%20the%20Moon%3F&"))
            // The API key travels in the x-subscription-token header.
            assertEquals(servers.settings.braveKey, search.headers["x-subscription-token"])
            // onSourcesFound delivered exactly one source, the one the answer cites.
            assertEquals(listOf(apollo), found.map { it.url })
        } finally {
            BraveWebSearchTool.endpoint = BraveWebSearchTool.ENDPOINT
            servers.close()
        }
    }
}
