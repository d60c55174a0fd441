package ai.galdator.app

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The import screen's measurements, in one place. */
object ImportLayout {
    val SIDE = 30.dp

    /**
     * The larger of this and the navigation-bar inset is used, never their sum.
     */
    private val FROM_EDGE = 34.dp
    val BUTTON_HEIGHT = 54.dp
    val TILE_OUTLINE = 1.5.dp

    /**
     * The gap below the button: [FROM_EDGE], or the navigation-bar inset
     * when that is larger.
     */
    fun bottomGap(navigationBar: Dp): Dp = maxOf(FROM_EDGE, navigationBar)
}
