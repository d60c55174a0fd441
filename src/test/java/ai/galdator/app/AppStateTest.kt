/*
 * Tests AppState directly over an in-memory Room DAO, with AndroidKeyStoreStandIn installed as the
 * keystore. A saved custom provider and its key must come back in a fresh AppState, the key must
 * appear in no file under the data folder, and it must read as empty once the keystore entry is
 * deleted. transportFor must pick LiteRTTransport for a local catalog provider and OpenAiTransport
 * for an https one. The Brave key and the grounding switch must reach the next turn's search tool,
 * and the switch must persist. Each check builds new AppState instances on the same context and
 * DAO, so only stored state carries over.
 */
package ai.galdator.app

import ai.galdator.chat.ChatDao
import ai.galdator.chat.ChatDatabase
import ai.galdator.inference.BraveWebSearchTool
import ai.galdator.inference.LiteRTTransport
import ai.galdator.inference.OpenAiTransport
import ai.galdator.inference.StreamCallbacks
import ai.galdator.providers.AddEditProviderModel
import ai.galdator.providers.EndpointScheme
import ai.galdator.providers.LocalModelCatalog
import ai.galdator.providers.Provider
import ai.galdator.stubs.keystore.AndroidKeyStoreStandIn
import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.security.KeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStateTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var dao: ChatDao

    @Before
    fun setUp() {
        // Installed before the DAO and any AppState are built, so the secrets go through this
        // keystore.
        AndroidKeyStoreStandIn.install()
        // A fresh in-memory database for each test, so providers and threads from other tests
        // don't leak in.
        dao = Room.inMemoryDatabaseBuilder(context, ChatDatabase::class.java).build().chatDao()
    }

    @Test
    fun customPlaceWithKeySurvivesANewStateAndItsKeyLivesOnlyInTheKeystore() {
        val form = AddEditProviderModel(AddEditProviderModel.Mode.Add, customStart = AddEditProviderModel.CustomStart.CLOUD_KEY)
        form.store = AppState(context, dao).providerStore
        form.name = "my cloud"
        form.scheme = EndpointScheme.HTTPS
        form.endpointHost = "llm.example.com/v1"
        form.model = "m-1"
        form.apiKey = "sk-only-in-the-keystore"
        assertTrue(form.save())

        val reopened = AppState(context, dao)
        val place = reopened.providers.value.single()
        assertEquals("https://llm.example.com/v1/chat/completions", place.endpoint)
        assertEquals(place.id, reopened.selectedId.value)
        assertEquals("sk-only-in-the-keystore", reopened.credentialFor(place))
        // Reads every file under dataDir as text, so the key must not be found in clear anywhere
        // the app stores data.
        val plain = context.dataDir.walk().filter { it.isFile }.any { "sk-only-in-the-keystore" in it.readText() }
        assertFalse(plain)

        // Without the keystore's key the stored value can't be read back.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("ai.galdator.secrets")
        // A key that can't be decrypted comes back as an empty string, not null.
        assertEquals("", AppState(context, dao).credentialFor(place))
    }

    @Test
    fun transportForRunsThePhonePlaceOnDeviceAndACloudPlaceOverHttp() {
        val state = AppState(context, dao)
        val phoneId = state.providerStore.addProvider(Provider.local(LocalModelCatalog.all.first()))
        val cloudId = state.providerStore.addProvider(Provider("cloud", "cloud", "https://llm.example.com/v1/chat/completions", "m-1"))
        val callbacks = object : StreamCallbacks {
            override fun onText(text: String) {}
        }
        fun transport(id: String) = state.providerById(id)!!.let {
            // The null arguments leave the optional transport inputs unset. Only the URL and model
            // decide the type here.
            state.transportFor(it.chatCompletionsUrl, it.model, null, callbacks, null, null)
        }

        assertTrue(transport(phoneId) is LiteRTTransport)
        assertTrue(transport(cloudId) is OpenAiTransport)
    }

    @Test
    fun braveKeyAndGroundingSwitchReachTheNextTurnsWebSearch() {
        val cloud = Provider("cloud", "cloud", "https://llm.example.com/v1/chat/completions", "m-1")
        val state = AppState(context, dao)
        // Rebuilt on each call, so it reflects the key and switch as they stand at that moment.
        fun nextTurnTools() = ChatGeneration().makeGroundingTools(cloud, state.groundingKey(), "t-1", searchTurnedOff = state.searchKeyTurnedOff())

        assertNull(state.setBraveKey("brave-key"))
        state.setGroundingEnabled(true)
        assertEquals("brave-key", (nextTurnTools().single() as BraveWebSearchTool).apiKey)

        state.setGroundingEnabled(false)
        assertTrue(state.searchKeyTurnedOff())
        // With grounding off, a search tool is still built but carries an empty apiKey.
        assertEquals("", (nextTurnTools().single() as BraveWebSearchTool).apiKey)
        // A new AppState reads the switch as off, so setGroundingEnabled(false) was persisted.
        assertFalse(AppState(context, dao).groundingEnabled.value)
    }
}
