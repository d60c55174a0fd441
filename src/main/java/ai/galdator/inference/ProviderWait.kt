package ai.galdator.inference

/**
 * A live elapsed-seconds label shown while a send is in flight, so a slow remote call doesn't read
 * as a frozen app. A pure data class so the show/hide policy and label are unit-testable.
 *
 * - [shownSeconds] is `null` until the wait crosses [THRESHOLD_MS], so quick replies show nothing.
 * - [label] builds the displayed text.
 */
data class ProviderWait(
    /** The turn this wait belongs to. */
    val turn: Int,
    /** Millis when the send was sent. */
    val sentAtMs: Long,
    /** Human provider name for the label. */
    val providerName: String,
) {
    /**
     * The seconds to display at [nowMs], or `null` while still under [THRESHOLD_MS] (no indicator yet).
     * Whole seconds, floored.
     */
    fun shownSeconds(nowMs: Long): Int? {
        // If nowMs is earlier than sentAtMs, elapsed is negative and no indicator shows.
        val elapsed = nowMs - sentAtMs
        // Example: 4,999 ms gives null, and 5,999 ms gives 5.
        return if (elapsed >= THRESHOLD_MS) (elapsed / 1000).toInt() else null
    }

    companion object {
        /** A wait must reach this before any indicator shows. */
        const val THRESHOLD_MS = 5_000L

        /** The text shown for a wait of [seconds]. */
        fun label(providerName: String, seconds: Int) = "waiting for $providerName… ${seconds}s"
    }
}
