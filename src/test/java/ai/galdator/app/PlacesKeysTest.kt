/*
 * Walks the places hub of the launched app, seeded with three saved places, through adding a key,
 * renaming, and deleting a cloud preset and a computer. The state is built and installed on the
 * application before launch. Each step then checks the hub's row badges along with the state's
 * providers and credentials.
 */
package ai.galdator.app

import ai.galdator.chat.ChatDatabase
import ai.galdator.providers.Provider
import android.content.pm.ApplicationInfo
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J8: places & keys in the started app — the hub's counts, a key added and a label renamed, places removed. */
@RunWith(RobolectricTestRunner::class)
class PlacesKeysTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val db get() = ChatDatabase.get(AppStart.app)

    @Before fun setUp() {
        AppStart.prepare()
        AppStart.app.applicationInfo.flags = AppStart.app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        UiTestSeeding.instrumentationArmed = true
    }

    @After fun tearDown() {
        UiTestSeeding.instrumentationArmed = false
        AppStart.emptyStore()
    }

    private fun field(tag: String) = rule.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag(tag)))

    /**
     * Matches one node that carries both texts, so a title is tied to its own badge.
     */
    private fun row(title: String, badge: String) = rule.onNode(hasText(title) and hasText(badge))

    /**
     * Only the delete inside the dialog, not the one in the long-press menu.
     */
    private fun confirmDelete() = rule.onNode(hasText("delete") and hasAnyAncestor(isDialog())).performClick()

    @Test fun hubCountsKeysAndPlacesAsTheyAreEditedAndRemoved() {
        // The places an earlier run saved: a computer, a keyed cloud preset and a cloud place without its key.
        val state = AppState(AppStart.app, db.chatDao()).also { (AppStart.app as GaldatorApplication).state = it }
        state.providerStore.addProvider(Provider("desk-1", "desk", "http://127.0.0.1:9/v1/chat/completions", "m", requiresAPIKey = false))
        // addProvider returns the id the credential is stored under.
        state.providerStore.setCredential("fw-key", state.providerStore.addProvider(Provider.fireworks.copy(id = "fw")))
        // Saved without a credential, so the hub lists it as needing a key.
        state.providerStore.addProvider(Provider("acme", "acme", "https://llm.example.com/v1/chat/completions", "m-1", equippedModels = listOf("m-1", "m-2")))

        AppStart.launch(rule, AppStart.launcher().putExtra("seed_route", "placeshub")).use {
            row("home machines", "1").assertExists()
            // One keyed cloud place plus one without a key. Once acme has its key, the badge reads
            // 2.
            row("cloud keys", "1 · 1 needs key").performClick()
            row("acme", "llm.example.com · 2 models · needs key").performClick()
            // Replaces the whole name rather than appending to it.
            field("place.name").performTextReplacement("acme work")
            field("place.key").performTextInput("sk-acme")
            rule.onNodeWithTag("place.save").performClick()
            val acme = state.providerById("acme")!!
            assertEquals("acme work", acme.name)
            // Renamed, the place keeps both its models.
            assertEquals(listOf("m-1", "m-2"), acme.equipped)
            assertEquals("sk-acme", state.credentialFor(acme))
            row("acme work", "llm.example.com · 2 models · key set").assertExists()
            rule.onNodeWithContentDescription("back").performClick()
            row("cloud keys", "2").performClick()

            // The long press opens a menu whose delete is confirmed in a dialog next.
            rule.onNodeWithText("fireworks", substring = true).performTouchInput { longClick() }
            rule.onNode(hasText("delete") and hasAnyAncestor(isPopup())).performClick()
            confirmDelete()
            assertNull(state.providerById("fw"))
            // After the place is deleted, the preset reads back an empty credential.
            assertEquals("", state.credentialFor(Provider.fireworks))

            rule.onNodeWithContentDescription("back").performClick()
            row("cloud keys", "1").assertExists()
            row("home machines", "1").performClick()
            // The computer is found by the host in its endpoint.
            rule.onNodeWithText("127.0.0.1", substring = true).performClick()
            rule.onNodeWithTag("place.delete").performScrollTo().performClick()
            confirmDelete()
            assertNull(state.providerById("desk-1"))
            // Only acme remains of the three.
            assertEquals(listOf("acme"), state.providers.value.map { it.id })
        }
    }
}
