package ai.galdator.app

import androidx.compose.runtime.mutableFloatStateOf
import kotlinx.coroutines.Job

/** The sheet's motion: its current position, kept in snapshot state so composition sees it move, and the job animating it. */
internal class SheetMotion(start: Float) {
    /**
     * The float is stored unboxed, so animation frames don't box; reading y subscribes composition
     * to it.
     */
    private val yState = mutableFloatStateOf(start)
    var y: Float
        get() = yState.floatValue
        set(value) { yState.floatValue = value }
    /** The running animation job, if any. */
    var job: Job? = null
}
