package ai.galdator.inference

import kotlinx.coroutines.delay

/**
 * Suspends for the given number of milliseconds.
 */
internal class SleepMs : suspend (Long) -> Unit {
    /**
     * Cancellable: a cancelled caller stops waiting, and zero or a negative value returns at once.
     */
    override suspend fun invoke(ms: Long) = delay(ms)
}
