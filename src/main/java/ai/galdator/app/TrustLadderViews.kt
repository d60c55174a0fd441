package ai.galdator.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Clears the value pill's "copied" flag after a short pause.
internal suspend fun copiedResetAfterDelay(copied: MutableState<Boolean>) {
    // Pause is 1.4 s; if the coroutine is cancelled here, the flag stays set.
    delay(1_400)
    copied.value = false
}
