package ai.galdator.app

import ai.galdator.chat.ChatDatabase
import ai.galdator.providers.AddEditProviderModel
import ai.galdator.providers.Equipped
import ai.galdator.providers.Provider
import ai.galdator.stubs.Role
import ai.galdator.stubs.Settings
import ai.galdator.stubs.StandInServers
import ai.galdator.stubs.keystore.AndroidKeyStoreStandIn
import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J11: the where sheet's actions on a home server's models, through AppState against the Ollama stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeModelsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val servers = StandInServers.start(Settings(
        ports = mapOf(Role.OLLAMA to 0), homeModels = listOf("llama3.2:3b", "qwen3:4b", "mistral:7b"),
    ))
    private lateinit var state: AppState

    @Before fun setUp() {
        AndroidKeyStoreStandIn.install()
        state = AppState(context, Room.inMemoryDatabaseBuilder(context, ChatDatabase::class.java).build().chatDao())
    }

    @After fun stop() = servers.close()

    private fun until(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    private val desk get() = state.providerById("desk-1")!!

    @Test fun refreshWarmDeleteAndUnequipFollowTheServer() {
        state.providerStore.addProvider(Provider(
            "desk-1", "desk", "${servers.url(Role.OLLAMA)}/v1/chat/completions", "llama3.2:3b",
            requiresAPIKey = false, equippedModels = listOf("llama3.2:3b", "qwen3:4b", "mistral:7b", "gone:1b"),
        ))
        // Refresh: a model the server no longer serves is unequipped.
        state.refreshOllamaModels()
        until("sync") { desk.equipped == listOf("llama3.2:3b", "qwen3:4b", "mistral:7b") }
        assertEquals(listOf("llama3.2:3b", "qwen3:4b", "mistral:7b"), state.servedModels(desk))

        // Selecting the place wakes its model; a recheck sees it loaded.
        state.select(desk.id)
        until("warm") { servers.received.any { it.uri == "/api/generate" && "llama3.2:3b" in it.body } }
        state.recheckOllama()
        until("warm mark") { state.homeProbe.info(desk)?.warm == setOf("llama3.2:3b") }

        // Delete from the server: gone there, unequipped and forgotten here.
        val failures = mutableListOf<String>()
        state.deleteFromServer(Equipped(desk, "qwen3:4b")) { failures += it }
        until("delete") { desk.equipped == listOf("llama3.2:3b", "mistral:7b") }
        assertEquals(listOf("llama3.2:3b", "mistral:7b"), state.homeProbe.info(desk)?.models)
        assertEquals(listOf("llama3.2:3b", "mistral:7b"), state.servedModels(desk))
        // A second delete meets the server's 404: the model is reported as still there.
        state.deleteFromServer(Equipped(desk, "qwen3:4b")) { failures += it }
        until("404") { failures.isNotEmpty() }
        assertTrue(failures.single(), failures.single().startsWith("qwen3:4b is still on 127.0.0.1 — "))
        assertTrue(failures.single(), "not found" in failures.single())

        // Unequipping keeps the model on the server.
        state.unequip("mistral:7b", desk)
        assertEquals(listOf("llama3.2:3b"), desk.equipped)
        assertEquals(listOf("llama3.2:3b", "mistral:7b"), state.servedModels(desk))
        // Unequipping the last model, one that has been used, leaves the place with none, in the saved config too.
        state.unequip("llama3.2:3b", desk)
        assertEquals(emptyList<String>(), desk.equipped)
        assertTrue(state.store.snapshot.equipped.none { it.isEquipped })
    }

    @Test fun thePlaceFormDeletesAModelFromTheServer() {
        state.providerStore.addProvider(Provider(
            "desk-1", "desk", "${servers.url(Role.OLLAMA)}/v1/chat/completions", "llama3.2:3b",
            requiresAPIKey = false, equippedModels = listOf("llama3.2:3b", "qwen3:4b"),
        ))
        // Built as Root builds the edit form, with the default delete, and opened as its screen opens it.
        val form = AddEditProviderModel(mode = AddEditProviderModel.Mode.Edit(desk)).apply {
            store = state.providerStore
            catalogStore = state.catalogStore
        }
        form.loadInitialValues()
        runBlocking {
            form.probe()
            form.performDelete(form.fetchedModels.first { it.id == "qwen3:4b" })
        }
        assertNull(form.modelDeleteError)
        assertTrue(servers.received.any { it.uri == "/api/delete" && "qwen3:4b" in it.body })
        assertEquals(listOf("llama3.2:3b", "mistral:7b"), form.fetchedModels.map { it.id })
    }
}
