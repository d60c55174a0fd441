package ai.galdator.app

import kotlinx.coroutines.delay

/**
 * The deadline for the verifier's first record: if none has arrived after
 * 8000ms, the caller is told it timed out.
 */
object VerifierTimeout {
    const val AFTER_MS: Long = 8_000

    /**
     * Resets the timed-out flag, then, if a first record is still awaited,
     * waits [AFTER_MS] and sets it when one is still awaited.
     *
     * [awaitsFirstRecord] is RE-EVALUATED after the wait rather than captured
     * before it, so a record landing mid-wait prevents the timeout.
     */
    suspend fun run(awaitsFirstRecord: () -> Boolean, setTimedOut: (Boolean) -> Unit) {
        // Cleared first so a flag left by an earlier run does not carry over.
        setTimedOut(false)
        // Nothing to wait for if the first record already arrived.
        if (!awaitsFirstRecord()) return
        // If the coroutine is cancelled during this wait, the final check never runs and the flag
        // stays false.
        delay(AFTER_MS)
        // Still awaited = the clock ran out.
        if (awaitsFirstRecord()) setTimedOut(true)
    }
}
