/*
 * Holds shared composable lambdas: two empty content slots and a pending image tile. The tile
 * reads the AnimatedVisibilityScope transition to animate an alpha that is 1 while visible and 0
 * otherwise, using the Motion fade specs, then draws a rounded 64dp placeholder with a centered
 * spinner. The animated alpha is published only through semantics as motionAlpha, next to a test
 * tag and a content description.
 */
package ai.galdator.app

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.EnterExitState
import androidx.compose.animation.core.animateFloat
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Composable lambda singletons used in DesignKit.kt.
 */
internal object ComposableSingletonsDesignKit {

    /** Empty composable content. */
    val emptyLeading: @Composable () -> Unit = {}

    /** Empty composable content. */
    val emptyTrailing: @Composable () -> Unit = {}

    /** Pending image tile with a progress indicator, fading with the visibility transition. */
    val pendingImageTile: @Composable AnimatedVisibilityScope.() -> Unit = {
        val alpha by
            transition.animateFloat(
                transitionSpec = {
                    if (this.targetState == EnterExitState.Visible) {
                        // When the target state is Visible the tile is entering, so the fadeIn
                        // spec drives alpha toward 1f.
                        Motion.fadeIn()
                    } else {
                        // Any other target, PreEnter or PostExit, takes the fadeOut spec and
                        // drives alpha toward 0f.
                        Motion.fadeOut()
                    }
                },
                label = "tile",
            ) { state ->
                if (state == EnterExitState.Visible) 1f else 0f
            }
        Box(Modifier.padding(end = ComposerSpacing.THUMB_GAP), contentAlignment = Alignment.TopStart) {
            // Clip comes before background so the fill follows the 14dp rounded corners; swapping
            // them would paint a square fill.
            Box(
                Modifier.size(64.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(GaldatorColors.fill)
                    .testTag("chat.image.pending")
                    .semantics {
                        contentDescription = "loading image"
                        // The current animated value lands in the semantics tree, so a lookup by
                        // the pending tag sees the fade's progress.
                        motionAlpha = alpha
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The 20dp spinner is centered by the parent's Alignment.Center inside the 64dp
                // tile.
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = GaldatorColors.secondaryLabel,
                    strokeWidth = 2.dp,
                )
            }
        }
    }
}
