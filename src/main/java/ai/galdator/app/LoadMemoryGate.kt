package ai.galdator.app

import ai.galdator.inference.LocalInferenceError

/**
 * Pre-load memory admission. Reads the available memory via [check]'s `read`,
 * retries once after [RETRY_DELAY_MS] for transient dips, and only errors on
 * positive evidence: a reading of 0 or less ("unknown") always passes.
 */
object LoadMemoryGate {
    /** Wait between the two availability reads. */
    const val RETRY_DELAY_MS: Long = 2000

    fun check(
        need: Int,
        read: () -> Int,
        wait: (Long) -> Unit = { Thread.sleep(it) },
    ) {
        val first = read()
        // Unknown or sufficient readings pass at once, without waiting.
        if (first <= 0 || first >= need) return
        wait(RETRY_DELAY_MS)
        val second = read()
        // Only the retry reading can refuse the load.
        if (second > 0 && second < need) throw LocalInferenceError.InsufficientMemory(need, second)
    }
}
