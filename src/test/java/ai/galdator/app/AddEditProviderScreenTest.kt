/*
 * Drives AddEditProviderScreen under Robolectric with an Add-mode form whose store is the
 * in-memory Places, against a local server on Role.OPENAI that expects the key given in its
 * Settings. The test types a name and endpoint and probes. The server's 401 shows as a rejected
 * key, so the test enters the key, waits for the model list, picks a model and saves. The
 * assertions then read what the form wrote into Places and check that onBack ran. Rule order 0
 * makes ComposeHost wrap the compose rule.
 */
package ai.galdator.app

import ai.galdator.providers.AddEditProviderModel
import ai.galdator.providers.Provider
import ai.galdator.stubs.Role
import ai.galdator.stubs.Settings
import ai.galdator.stubs.StandInServers
import android.app.Application
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J6: a custom cloud key is added against the OpenAI stand-in: refused keyless, probed with its key, a model picked, saved. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AddEditProviderScreenTest {
    @get:Rule(order = 0) val host = ComposeHost
    @get:Rule(order = 1) val rule = createComposeRule()
    /**
     * Servers start with each test instance and are closed in stop(). The endpoint is built from
     * servers.port(Role.OPENAI), not from a fixed number.
     */
    private val servers = StandInServers.start(Settings(ports = mapOf(Role.OPENAI to 0), apiKey = "sk-stand-in"))

    @After fun stop() = servers.close()

    /** What AppState hands the form: the providers and their keys. */
    private class Places : AddEditProviderModel.Store {
        override val providers = mutableListOf<Provider>()
        override var currentProviderID: String? = null
        val keys = HashMap<String, String>()
        // Returns the id the provider already carries. The final check compares currentProviderID
        // against that same id.
        override fun addProvider(provider: Provider): String = provider.id.also { providers += provider }
        override fun updateProvider(provider: Provider) { providers.replaceAll { if (it.id == provider.id) provider else it } }
        override fun removeProvider(provider: Provider) { providers.removeAll { it.id == provider.id } }
        // Keys are looked up only by provider id. The endpoint overload below always answers null,
        // so no key can be found by endpoint.
        override fun credential(provider: Provider): String? = keys[provider.id]
        override fun credential(endpoint: String): String? = null
        override fun setCredential(apiKey: String, providerID: String) { keys[providerID] = apiKey }
    }

    /**
     * Matches the editable node inside the container tagged with tag, so input goes to the text
     * field and not to its label or wrapper.
     */
    private fun field(tag: String) = rule.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag(tag)))

    @Test fun addsACustomPlaceThatServesModels() {
        val places = Places()
        val form = AddEditProviderModel(
            AddEditProviderModel.Mode.Add, startsCustom = true, customStart = AddEditProviderModel.CustomStart.CLOUD_KEY,
        ).apply { store = places }
        var closed = false
        // onBack only flips closed, which the last assertion expects to be true once save
        // succeeds.
        rule.setContent { GaldatorTheme { AddEditProviderScreen(form, onBack = { closed = true }) } }

        field("place.name").performTextInput("desk")
        // Only the base ending in /v1 is typed. The saved endpoint is expected with
        // /chat/completions appended.
        field("place.endpoint").performTextInput("http://127.0.0.1:${servers.port(Role.OPENAI)}/v1")
        rule.onNodeWithTag("place.probe").performClick()
        // Keyless, the server's 401 reads as a rejected key and the key field comes up.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("key rejected — check your api key")).fetchSemanticsNodes().isNotEmpty() }
        field("place.key").performTextInput("sk-stand-in")
        // The wait polls for up to five seconds until the probe with the key lists the vision
        // model. The next line checks that the embedding model is not offered.
        rule.waitUntil(5_000) { rule.onAllNodes(hasTestTag("place.model.stand-in-vision")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasTestTag("place.model.text-embedding-stand-in")).assertDoesNotExist()
        // Scrolls first because the model row may lie outside the visible area.
        rule.onNodeWithTag("place.model.stand-in-vision").performScrollTo().performClick()
        rule.onNodeWithTag("place.save").performClick()

        val saved = places.providers.single()
        assertEquals("desk", saved.name)
        assertEquals("http://127.0.0.1:${servers.port(Role.OPENAI)}/v1/chat/completions", saved.endpoint)
        assertEquals("stand-in-vision", saved.model)
        assertEquals("sk-stand-in", places.keys[saved.id])
        assertEquals(saved.id, places.currentProviderID)
        assertEquals(true, closed)
    }
}
