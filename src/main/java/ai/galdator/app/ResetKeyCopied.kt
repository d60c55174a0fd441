package ai.galdator.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Suspends 1.5 s; if cancelled during the delay, the flag stays set.
 */
private suspend fun resetKeyCopied(keyCopied: MutableState<Boolean>) {
    // Clear the copied flag after a short delay.
    delay(1500)
    keyCopied.value = false
}
