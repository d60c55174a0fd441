package ai.galdator.app

import ai.galdator.confidential.AttestationRecord
import ai.galdator.providers.NearAIModelCatalog
import android.content.pm.ApplicationInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * J19: a near.ai place with a confidential model, its attestation seeded as the debug launch does
 * (no network): the verdict decides whether a send goes out, and a send while verifiers still
 * check asks first. Sends that go out fail to reach near.ai, which shows as the error card.
 */
@RunWith(RobolectricTestRunner::class)
class ConfidentialSendTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val model = AttestationRecord.preview.model!!
    private val question = "a private question"
    private val chat get() = AppStart.state.openChats.values.single()

    @Before fun setUp() {
        AppStart.prepare()
        AppStart.app.applicationInfo.flags = AppStart.app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        UiTestSeeding.instrumentationArmed = true
        File(AppStart.app.filesDir, UiTestSeeding.KEY_DIR).apply { mkdirs() }.resolve(".NEAR_AI_API_KEY").writeText("near-key")
        NearAIModelCatalog.recordTiers(mapOf(model to NearAIModelCatalog.Confidentiality.TEE_OWN))
    }

    @After fun tearDown() {
        UiTestSeeding.instrumentationArmed = false
        NearAIModelCatalog.resetTierCache()
        AppStart.emptyStore()
    }

    private fun launch(attestation: String) = AppStart.launch(
        rule,
        AppStart.launcher().putExtra("uitesting", true).putExtra("seed_presets", "nearai")
            .putExtra("seed_preset_model", model).putExtra("seed_attestation", attestation),
    ).also { waitFor(10_000) { rule.onAllNodesWithTag("chat.lockChip").fetchSemanticsNodes().isNotEmpty() && AppStart.state.selected?.model == model } }

    private fun waitFor(ms: Long, condition: () -> Boolean) = rule.waitUntil(ms, condition)

    private fun waitForText(text: String, ms: Long = 40_000) = waitFor(ms) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForErrorCard() = waitFor(60_000) { rule.onAllNodesWithTag("chat.errorCard").fetchSemanticsNodes().isNotEmpty() }

    private fun send() {
        rule.onNodeWithTag("chat.input").performTextInput(question)
        rule.onNodeWithTag("chat.send").performClick()
    }

    @Test fun theVerdictBlocksOrAsksBeforeTheSendGoesOut() {
        launch("hardFailure").use {
            send()
            waitForText("verification failed — sending blocked")
            assertTrue(chat.state.value.messages.isEmpty())
        }
        launch("degraded").use {
            send()
            waitForText("end-to-end encryption unavailable")
            rule.onNodeWithText("send without encryption").performClick()
            // The accepted degrade passes the view model's gate and the request goes out.
            waitForErrorCard()
            assertEquals(question, chat.state.value.messages.single { it.role == "user" }.text)
        }
    }

    @Test fun aSendWhileVerifiersStillCheckAsksFirst() {
        launch("verifyingPending").use {
            AppStart.state.session.verifierSettleTimeoutMs = 100
            // A record whose model key seals the request, with the TLS check still running.
            rule.runOnIdle { AppStart.state.session.attestation = AttestationRecord.preview }
            send()
            waitForText(E2EESendChoice.STILL_CHECKING_TITLE)
            rule.onNodeWithText("wait").performClick()
            // Declined: nothing went out, and the question is back in the composer.
            waitFor(5_000) { chat.state.value.messages.isEmpty() }
            rule.onNode(hasSetTextAction() and hasText(question)).assertExists()

            rule.onNodeWithTag("chat.send").performClick()
            waitForText(E2EESendChoice.STILL_CHECKING_TITLE)
            rule.onNodeWithText("send anyway").performClick()
            waitForErrorCard()
        }
    }
}
