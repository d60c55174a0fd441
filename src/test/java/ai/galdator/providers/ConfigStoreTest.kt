/*
 * Checks ConfigStore persistence in a temporary folder: a saved provider list loads back through a
 * new store, an unparsable file is kept aside instead of overwritten, and a file with a top-level
 * "providers" list loads with migrated set.
 */
package ai.galdator.providers

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ConfigStoreTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * A keyless provider with two equipped models, so the round trip covers the equipped list.
     */
    private val desk = Provider("desk", "desk", "http://192.168.1.5:11434/v1/chat/completions", "llama3:8b",
        requiresAPIKey = false, equippedModels = listOf("llama3:8b", "qwen3:4b"))

    @Test fun savedProvidersLoadBack() {
        val file = File(tmp.root, "config.json")
        ConfigStore(file).save(listOf(Provider.fireworks, desk), desk.id)

        // A fresh store on the same file, so the values below come from disk rather than from
        // memory.
        val store = ConfigStore(file)
        val loaded = store.load()
        assertTrue(loaded is ConfigLoad.Ok)
        val providers = store.snapshot.providers
        assertEquals(listOf(Provider.fireworks.id, desk.id), providers.map { it.id })
        assertEquals(desk.equipped, providers[1].equipped)
        assertEquals(desk.id, store.snapshot.selectedProviderId)
    }

    @Test fun unreadableFileIsQuarantinedNotOverwritten() {
        // Truncated JSON that cannot parse.
        val file = File(tmp.root, "config.json").apply { writeText("{\"servers\": [broken") }
        val store = ConfigStore(file)

        val loaded = store.load()
        assertTrue(loaded is ConfigLoad.Quarantined)
        // preservedAt names a copy holding the damaged bytes unchanged, while the store itself
        // starts empty.
        val kept = File((loaded as ConfigLoad.Quarantined).preservedAt)
        assertEquals("{\"servers\": [broken", kept.readText())
        assertTrue(store.snapshot.isEmpty)
        // The next save writes a fresh file and leaves the damaged copy alone.
        store.save(listOf(desk), desk.id)
        assertTrue(file.isFile)
        assertEquals("{\"servers\": [broken", kept.readText())
        assertFalse(ConfigStore(file).load() is ConfigLoad.Quarantined)
    }

    @Test fun aLegacyProvidersListMigrates() {
        val file = File(tmp.root, "config.json").apply {
            // The older layout keeps providers under "providers" alongside "selectedProviderId";
            // load reports migrated, keeps the id and keeps the selection.
            writeText("""{"providers": [{"id": "desk", "name": "desk", "endpoint": "${desk.endpoint}", "model": "llama3:8b"}], "selectedProviderId": "desk"}""")
        }
        val store = ConfigStore(file)

        assertTrue((store.load() as ConfigLoad.Ok).migrated)
        assertEquals(listOf("desk"), store.snapshot.providers.map { it.id })
        assertEquals("desk", store.snapshot.selectedProviderId)
    }
}
