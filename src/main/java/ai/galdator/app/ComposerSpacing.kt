package ai.galdator.app

import androidx.compose.ui.unit.dp

/** Spacing of the composer's image row. */
internal object ComposerSpacing {
    /** The gap after each image tile. */
    val THUMB_GAP = 8.dp
}
