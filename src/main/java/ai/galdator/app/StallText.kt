package ai.galdator.app

import android.os.SystemClock

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/** Text arrived: stamp the instant and let the stall chip react to it. */
internal fun recordStreamText(lastTextAt: MutableLongState, stall: MutableState<StallChip>) {
    // Uptime clock, so wall-clock changes can't fake or hide a stall.
    val now = SystemClock.uptimeMillis()
    lastTextAt.longValue = now
    stall.value = stall.value.onText(now)
}
