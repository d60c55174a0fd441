package ai.galdator.app

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/**
 * The one place the app plays a haptic, so every call site respects the
 * setting.
 */
object Haptics {
    /** Plays a [HapticFeedbackType.TextHandleMove] cue when [enabled]. */
    fun play(haptic: HapticFeedback, enabled: Boolean) {
        // When disabled, nothing is called on haptic. TextHandleMove is the only cue played.
        if (enabled) haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    }
}
