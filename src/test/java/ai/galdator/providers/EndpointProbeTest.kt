package ai.galdator.providers

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** The add-a-computer probe, wired as the app wires it, against a server on 127.0.0.1. */
class EndpointProbeTest {
    private var server: HttpServer? = null

    /** Serves [routes] ("METHOD /path" → status and JSON body); anything else is a 404. */
    private fun serve(routes: Map<String, Pair<Int, String>>, needsKey: Boolean = false): AddEditProviderModel {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { ex ->
            val keyed = ex.requestHeaders.getFirst("Authorization") == "Bearer sk-right"
            val (status, body) = if (needsKey && !keyed) 401 to """{"error":"unauthorized"}"""
                else routes["${ex.requestMethod} ${ex.requestURI.path}"] ?: (404 to "not found")
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        s.start()
        server = s
        return AddEditProviderModel(AddEditProviderModel.Mode.Add, startsCustom = true).apply {
            loadInitialValues()
            name = "desk"
            endpointEdited("http://127.0.0.1:${s.address.port}")
        }
    }

    @After fun stop() { server?.stop(0) }

    @Test fun ollamaIsDetectedListedAndWarm() = runBlocking {
        val form = serve(mapOf(
            "GET /api/version" to (200 to """{"version":"0.9.0"}"""),
            "GET /api/tags" to (200 to """{"models":[{"name":"llama3:8b","details":{"family":"llama","parameter_size":"8B"}}]}"""),
            "POST /api/show" to (200 to """{"capabilities":["completion","tools"],"details":{"quantization_level":"Q4_K_M"}}"""),
            "GET /api/ps" to (200 to """{"models":[{"name":"llama3:8b"}]}"""),
        ))
        form.probe()
        assertEquals(LocalServerKind.OLLAMA, form.localKind)
        assertEquals(AddEditProviderModel.ConnState.Connected, form.conn)
        assertEquals(listOf("llama3:8b"), form.fetchedModels.map { it.id })
        assertEquals(setOf(ModelCapability.COMPLETION, ModelCapability.TOOLS), form.fetchedModels[0].capabilities)
        assertEquals(setOf("llama3:8b"), form.loadedModelIDs)
        assertEquals("llama3:8b", form.model)
    }

    @Test fun lmStudioListsChatModelsOnly() = runBlocking {
        val form = serve(mapOf(
            "GET /api/v0/models" to (200 to """{"data":[
                {"id":"qwen2.5-7b-instruct","type":"llm","publisher":"qwen","state":"loaded","capabilities":["tool_use"]},
                {"id":"text-embedding-nomic","type":"embeddings","state":"not-loaded"}]}"""),
        ))
        form.probe()
        assertEquals(LocalServerKind.LM_STUDIO, form.localKind)
        assertEquals(listOf("qwen2.5-7b-instruct"), form.fetchedModels.map { it.id })
        assertEquals(setOf("qwen2.5-7b-instruct"), form.loadedModelIDs)
    }

    @Test fun bareServerNeedsItsKey() = runBlocking {
        val form = serve(mapOf("GET /v1/models" to (200 to """{"data":[{"id":"mistral-small"}]}""")), needsKey = true)
        // Unasked and keyless, a 401 is only "no key yet"; asked, it fails and flags the key.
        form.probe()
        assertEquals(AddEditProviderModel.ConnState.Idle, form.conn)
        form.probe(userInitiated = true)
        assertEquals(AddEditProviderModel.ConnState.Failed(EndpointModelCatalog.FailureKind.UNAUTHORIZED), form.conn)
        assertEquals(AddEditProviderModel.AuthRequirement.NEEDED, form.authRequirement)
        form.apiKey = "sk-right"
        form.probe()
        assertEquals(LocalServerKind.UNKNOWN, form.localKind)
        assertEquals(AddEditProviderModel.ConnState.Connected, form.conn)
        assertEquals(listOf("mistral-small"), form.fetchedModels.map { it.id })
    }
}
