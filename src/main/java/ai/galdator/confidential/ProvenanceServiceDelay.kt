package ai.galdator.confidential

/** Suspends for [delayMillis] milliseconds. */
internal suspend fun awaitDelay(delayMillis: Long) {
    kotlinx.coroutines.delay(delayMillis)
}
