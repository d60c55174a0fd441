package ai.galdator.app

import ai.galdator.inference.BraveWebSearchTool
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay

/**
 * One brave-key check, expressed as state the screen can draw. A check that has been superseded by
 * a newer one writes nothing.
 */
class KeyOfferRun(
    private val verify: suspend (String) -> BraveWebSearchTool.KeyCheckResult,
    private val onAccepted: (String) -> Unit,
    private val pause: suspend () -> Unit = { delay(1700L) },
) {
    /** The key most recently passed to [check]. */
    var key by mutableStateOf("")
        private set
    var result by mutableStateOf<BraveWebSearchTool.KeyCheckResult?>(null)
        private set
    var checking by mutableStateOf(false)
        private set

    /** Set once the key is found valid, before the pause that precedes the hand-over. */
    var accepted by mutableStateOf(false)
        private set

    private var run = 0
    private var handedOver: String? = null

    /**
     * A valid key is handed to [onAccepted] after [pause], at most once per key, and only if no
     * newer check started meanwhile.
     */
    suspend fun check(candidate: String) {
        // Each call takes the next number, so any earlier call still waiting sees my != run and
        // stops.
        val my = ++run
        key = candidate
        // The previous key's outcome is cleared so it isn't shown while this key is checked.
        result = null
        accepted = false
        checking = true
        val got = verify(candidate)
        if (my != run) return // superseded while awaiting; must not write
        result = got
        checking = false
        if (got.kind != BraveWebSearchTool.KeyCheck.VALID) return
        accepted = true
        pause()
        // A newer check started during the pause cancels this hand-over, and checking the same
        // valid key twice hands it over once.
        if (my == run && handedOver != candidate) {
            handedOver = candidate
            onAccepted(candidate)
        }
    }
}
