/*
 * Renders TrustScreen on its own with hand-built snapshots, swapping a verified one for a failed
 * one through Compose state, and counts re-check taps with a callback. snapshot derives the
 * summary, verdict and chip from one AttestationState and one flag. Because of that, the screen's
 * title, first claim and chip can be compared with the verdict's and chip's own fields instead of
 * literal text. A second test checks which of two DCAP statuses RecordDcapVerification reports as
 * its worst.
 */
package ai.galdator.app

import ai.galdator.confidential.AttestationState
import ai.galdator.confidential.AttestationSummary
import ai.galdator.confidential.DcapTcbStatus
import ai.galdator.confidential.DcapVerification
import ai.galdator.confidential.EncryptedModelCTA
import ai.galdator.confidential.RecordDcapVerification
import ai.galdator.confidential.TrustVerdict
import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J20: the trust page shows a verified and a failed verdict, and its re-check reaches the session. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TrustScreenTest {
    @get:Rule(order = 0) val host = ComposeHost
    @get:Rule(order = 1) val rule = createComposeRule()

    /** A snapshot as trustSnapshot builds it, from the verdict over [state]. */
    private fun snapshot(state: AttestationState, hardFailure: Boolean): TrustSnapshot {
        // One flag, hardFailure, sets degradeIsHardFailure, requiresConfirmation, the FAILED or OK
        // tone and chainHalted together, so each snapshot is consistent in every field that
        // depends on failure.
        val summary = AttestationSummary(null, state, false, null, null, null, 0, 0, false, degradeIsHardFailure = hardFailure)
        val verdict = TrustVerdict.make(
            TrustVerdict.Input(state, requiresConfirmation = hardFailure, degradeIsHardFailure = hardFailure, modelName = "glm-4.6", providerDisplayName = "near.ai"),
        )
        return TrustSnapshot(
            state, summary, verdict, TrustChipModel.from(verdict.chipMode, state, false), hardFailure, "glm-4.6", "near.ai",
            if (hardFailure) TrustTone.FAILED else TrustTone.OK, "", null, "sending blocked", "", null, null,
            chainHalted = hardFailure,
        )
    }

    @Test fun showsVerdictsAndRechecks() {
        val verified = snapshot(AttestationState.OK, hardFailure = false)
        val failed = snapshot(AttestationState.DEGRADED, hardFailure = true)
        // Held in mutableStateOf, so assigning a new snapshot recomposes the screen without
        // setting the content again.
        val shown = mutableStateOf(verified)
        var rechecks = 0
        rule.setContent {
            GaldatorTheme {
                // The third argument is the re-check callback, which only increments the counter
                // the last assert reads.
                TrustScreen(shown.value, {}, { rechecks++ }, {}, EncryptedModelCTA.AddNearAIKey(null), {})
            }
        }
        // The expected title is taken from the verdict, so the check follows any change in its
        // wording.
        rule.onNodeWithTag("trust.hero").assertTextEquals(verified.verdict.heroTitle)
        rule.onNodeWithText(verified.verdict.everydayClaims.first().title).assertExists()

        // Assigning the failed snapshot recomposes, and the next asserts see the failed title and
        // chip.
        shown.value = failed
        rule.onNodeWithTag("trust.hero").assertTextEquals(failed.verdict.heroTitle)
        rule.onNodeWithTag("trust.chip").assertTextEquals(failed.chip.label)
        // The re-check may be below the visible area, so it is scrolled to before the click.
        rule.onNodeWithTag("trust.recheck").performScrollTo().performClick()
        assertEquals(1, rechecks)
    }

    @Test fun theWeakestTcbStatusIsOneThatIsNotAccepted() {
        val record = RecordDcapVerification(
            gateway = DcapVerification.Verified(DcapTcbStatus.OUT_OF_DATE, "", ""),
            model = DcapVerification.Verified(DcapTcbStatus.CONFIGURATION_NEEDED, "", ""),
        )
        // The gateway is OUT_OF_DATE and the model CONFIGURATION_NEEDED; worstTcbStatus must
        // report CONFIGURATION_NEEDED.
        assertEquals(DcapTcbStatus.CONFIGURATION_NEEDED, record.worstTcbStatus)
    }
}
