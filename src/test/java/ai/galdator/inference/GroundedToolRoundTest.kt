package ai.galdator.inference

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** A streamed web_search call runs against Brave, and the next model round carries its sources. */
class GroundedToolRoundTest {
    private fun call(fragment: String) =
        """{"choices":[{"index":0,"delta":{"tool_calls":[{"index":0,$fragment}]}}]}"""

    private val grounding = """{"grounding":{"generic":[{"url":"https://e.example/race","title":"Race report",
        "snippets":["Electra won the race."]}]},"sources":{"https://e.example/race":{"title":"Race report","age":["May 2, 2025"]}}}"""

    @Test
    fun aStreamedWebSearchCallFeedsItsSourcesToTheNextRound() = runBlocking {
        val brave = LocalServer { LocalServer.Json(200, grounding) }
        val llm = LocalServer { request ->
            val messages = Json.parseToJsonElement(request.body).jsonObject["messages"] as JsonArray
            if (messages.none { (it as JsonObject)["role"]?.jsonPrimitive?.content == "tool" }) {
                LocalServer.Sse(listOf(
                    call(""""id":"call_1","type":"function","function":{"name":"web_search","arguments":""}"""),
                    call(""""function":{"arguments":"{\"query\":"}"""),
                    call(""""function":{"arguments":"\"who won\"}"}"""),
                    """{"choices":[{"index":0,"delta":{},"finish_reason":"tool_calls"}]}""",
                ))
            } else {
                LocalServer.Sse(listOf("""{"choices":[{"index":0,"delta":{"content":"Electra won ([Race report](https://e.example/race))."},"finish_reason":"stop"}]}"""))
            }
        }
        val found = mutableListOf<GroundingSource>()
        val events = object : StreamCallbacks {
            override fun onText(text: String) {}
            override fun onSourcesFound(sources: List<GroundingSource>) { found += sources }
        }
        BraveWebSearchTool.endpoint = "${brave.base}/res/v1/llm/context"
        try {
            val answer = GenerationEngine(
                OpenAiTransport("${llm.base}/v1/chat/completions", "m", "key"),
                listOf(BraveWebSearchTool("brave-key")),
                events,
            ).run(emptyList(), "who won?")

            assertEquals("Electra won ([Race report](https://e.example/race)).", answer)
            val search = brave.requests.single()
            assertTrue(search.pathAndQuery.startsWith("/res/v1/llm/context?q=who%20won&"))
            assertEquals("brave-key", search.headers["x-subscription-token"])
            val second = Json.parseToJsonElement(llm.requests[1].body).jsonObject["messages"] as JsonArray
            val toolResult = second.map { it.jsonObject }.single { it["role"] == JsonPrimitive("tool") }
            assertEquals("call_1", toolResult["tool_call_id"]?.jsonPrimitive?.content)
            assertTrue(toolResult["content"]!!.jsonPrimitive.content.contains("<url>https://e.example/race</url>"))
            assertEquals(listOf("https://e.example/race"), found.map { it.url })
        } finally {
            BraveWebSearchTool.endpoint = BraveWebSearchTool.ENDPOINT
            brave.close()
            llm.close()
        }
    }
}
