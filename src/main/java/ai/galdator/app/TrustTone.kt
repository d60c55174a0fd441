/*
 * Names five trust tones and maps each to a theme colour in a composable `when`, so a stored tone
 * such as `TrustSnapshot.heroTone` becomes a colour only at draw time.
 */
package ai.galdator.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

enum class TrustTone {
    OK,
    VERIFYING,
    ADVISORY,
    FAILED,
    NEUTRAL
}

/** The colour a trust [tone] is drawn in. */
@Composable
fun color(tone: TrustTone): Color = when (tone) {
    TrustTone.OK -> GaldatorColors.verified
    TrustTone.VERIFYING -> GaldatorColors.blue
    TrustTone.ADVISORY -> GaldatorColors.orange
    TrustTone.FAILED -> GaldatorColors.red
    TrustTone.NEUTRAL -> GaldatorColors.secondaryLabel
}
