package ai.galdator.app

import android.os.SystemClock

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

/** While tools run, the stall chip is cleared once. Otherwise the text clock restarts now and the
 *  chip is re-evaluated every 100 ms against the last text arrival. */
internal suspend fun tickStall(
    state: ChatUiState,
    stall: MutableState<StallChip>,
    lastTextAt: MutableLongState,
) {
    if (state.isExecutingTools) {
        stall.value = StallChip()
        return
    }
    // Restarting the clock keeps a new tick run from reporting a stall left over from earlier.
    lastTextAt.longValue = SystemClock.uptimeMillis()
    // Runs until the calling coroutine is cancelled, which happens at delay.
    while (true) {
        stall.value = stall.value.tick(SystemClock.uptimeMillis(), lastTextAt.longValue)
        delay(100L)
    }
}
