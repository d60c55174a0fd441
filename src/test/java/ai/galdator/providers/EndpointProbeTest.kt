package ai.galdator.providers

import ai.galdator.stubs.Role
import ai.galdator.stubs.Settings
import ai.galdator.stubs.StandInServers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** The add-a-computer probe, wired as the app wires it, against the home-server and OpenAI stand-ins. */
class EndpointProbeTest {
    private val servers = StandInServers.start(Settings(
        ports = mapOf(Role.OPENAI to 0, Role.OLLAMA to 0, Role.LM_STUDIO to 0), apiKey = "sk-right", models = listOf("mistral-small"),
    ))

    @After fun stop() = servers.close()

    private fun form(role: Role) = AddEditProviderModel(AddEditProviderModel.Mode.Add, startsCustom = true).apply {
        loadInitialValues()
        name = "desk"
        endpointEdited(servers.url(role))
    }

    @Test fun ollamaIsDetectedAndListed() = runBlocking {
        val form = form(Role.OLLAMA)
        form.probe()
        assertEquals(LocalServerKind.OLLAMA, form.localKind)
        assertEquals(AddEditProviderModel.ConnState.Connected, form.conn)
        assertEquals(listOf("llama3.2:3b", "nomic-embed-text:latest"), form.fetchedModels.map { it.id })
        // The first model reports completion and tools, and with no model chosen before, the form
        // picks it.
        assertEquals(setOf(ModelCapability.COMPLETION, ModelCapability.TOOLS), form.fetchedModels[0].capabilities)
        assertEquals("llama3.2:3b", form.model)
    }

    @Test fun lmStudioListsChatModelsOnly() = runBlocking {
        val form = form(Role.LM_STUDIO)
        form.probe()
        assertEquals(LocalServerKind.LM_STUDIO, form.localKind)
        // Only the chat model is kept; the embedding model the Ollama case lists is left out here.
        assertEquals(listOf("llama3.2:3b"), form.fetchedModels.map { it.id })
    }

    @Test fun bareServerNeedsItsKey() = runBlocking {
        val form = form(Role.OPENAI)
        // Unasked and keyless, a 401 is only "no key yet"; asked, it fails and flags the key.
        form.probe()
        assertEquals(AddEditProviderModel.ConnState.Idle, form.conn)
        form.probe(userInitiated = true)
        assertEquals(AddEditProviderModel.ConnState.Failed(EndpointModelCatalog.FailureKind.UNAUTHORIZED), form.conn)
        assertEquals(AddEditProviderModel.AuthRequirement.NEEDED, form.authRequirement)
        form.apiKey = "sk-right"
        // With the right key the same probe connects; no local server kind is detected, so
        // localKind stays UNKNOWN.
        form.probe()
        assertEquals(LocalServerKind.UNKNOWN, form.localKind)
        assertEquals(AddEditProviderModel.ConnState.Connected, form.conn)
        assertEquals(listOf("mistral-small"), form.fetchedModels.map { it.id })
    }
}
