/*
 * Launches the full app with UI-test seeding extras that select a NEAR AI preset on the model of
 * AttestationRecord.preview. It then hands the session that preview record and walks the trust
 * page opened from the lock chip. setUp marks the app debuggable, arms instrumentation seeding and
 * records the model's tier as TEE_OWN. tearDown disarms the seeding, resets the tier cache and
 * empties the store, so this shared static state does not reach later tests. Share, copy and
 * re-check are each checked by a trace outside the screen: a chooser intent, a clipboard clip, and
 * a higher session change count.
 */
package ai.galdator.app

import ai.galdator.confidential.AttestationRecord
import ai.galdator.providers.NearAIModelCatalog
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onFirst
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J20: the lock chip opens the trust page over a seeded attestation; its re-check, script copy and share reach the app. */
@RunWith(RobolectricTestRunner::class)
class TrustRouteTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * The !! makes construction fail at once if the preview record has no model.
     */
    private val model = AttestationRecord.preview.model!!

    @Before fun setUp() {
        AppStart.prepare()
        AppStart.app.applicationInfo.flags = AppStart.app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        UiTestSeeding.instrumentationArmed = true
        // Recorded before launch, so the catalog already treats the seeded model as TEE_OWN when
        // the app starts.
        NearAIModelCatalog.recordTiers(mapOf(model to NearAIModelCatalog.Confidentiality.TEE_OWN))
    }

    @After fun tearDown() {
        UiTestSeeding.instrumentationArmed = false
        NearAIModelCatalog.resetTierCache()
        AppStart.emptyStore()
    }

    @Test fun theLockChipOpensTheTrustPageWhoseActionsReachTheApp() {
        // The seed keeps live attestation off, so the record handed in below stays.
        val launch = AppStart.launcher().putExtra("uitesting", true).putExtra("seed_presets", "nearai")
            .putExtra("seed_preset_model", model).putExtra("seed_attestation", "e2eeUnavailable")
        AppStart.launch(rule, launch).use {
            val session = AppStart.state.session
            // Up to 30 s for the seeded preset to be selected on the record's model; the
            // attestation is set only after that.
            rule.waitUntil(30_000) { AppStart.state.selected?.model == model }
            session.attestation = AttestationRecord.preview
            // The lock chip is waited for after the record is assigned, and up to 30 s are
            // allowed.
            rule.waitUntil(30_000) { rule.onAllNodesWithTag("chat.lockChip").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithTag("chat.lockChip").performClick()
            rule.onNodeWithTag("trust.hero").assertExists()

            rule.onNodeWithText("share summary").performScrollTo().performClick()
            // nextStartedActivity takes the most recent started intent off Robolectric's queue, so
            // it is read once, right after the share click.
            val chooser = shadowOf(AppStart.app).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // getParcelableExtra without a class argument is deprecated on newer APIs, hence the
            // suppression.
            @Suppress("DEPRECATION")
            val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
            assertTrue(shared.isNotBlank())

            rule.onNodeWithText("expert").performScrollTo().performClick()
            // Limiting the match to descendants of "trust.script" picks the script's copy button
            // among any other "copy" texts on the page.
            rule.onNode(hasAnyAncestor(hasTestTag("trust.script")) and hasText("copy")).performScrollTo().performClick()
            val clip = AppStart.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
            assertEquals("galdator_verify.py", clip.description.label)
            assertTrue(clip.getItemAt(0).text.startsWith("cat > galdator_verify.py"))
            // The count is read before the click, so the assert shows that this re-check alone
            // raised it.
            val changes = session.changes.value
            rule.onNodeWithTag("trust.recheck").performScrollTo().performClick()
            assertTrue(session.changes.value > changes)
        }
    }
}
