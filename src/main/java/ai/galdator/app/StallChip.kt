package ai.galdator.app

/**
 * The model-stalled cue's decision machine, as a value type: the chip shows once no text has arrived for SHOW_AFTER_MS, stays up at
 * least MIN_SHOWN_MS, and hides once a resumed stream has kept flowing for FLOWING_MS. Pure (no clock reads, no coroutines): callers
 * pass the current time in.
 */
data class StallChip(
    val shownAtMs: Long? = null,
    val resumedAtMs: Long? = null,
) {
    val visible: Boolean get() = shownAtMs != null

    /** Text arrived: if the chip is up and not yet resumed, note when. */
    fun onText(now: Long): StallChip =
        if (shownAtMs == null || resumedAtMs != null) this else copy(resumedAtMs = now)

    /** One poll of the clocks: shows the chip after SHOW_AFTER_MS without text, forgets a resume if the stream goes quiet again, and
     *  hides the chip once it has been up MIN_SHOWN_MS and text has flowed for FLOWING_MS. */
    fun tick(now: Long, lastTextAt: Long): StallChip = when (val active = shownAtMs) {
        // With lastTextAt 10_000, ticks up to 12_999 stay hidden, and at 13_000 the chip shows
        // with shownAtMs 13_000.
        null -> if (now - lastTextAt < SHOW_AFTER_MS) this
                else StallChip(shownAtMs = now)
        else -> {
            val resumed = resumedAtMs
            when {
                // Going quiet again clears only the resume; the original shownAtMs stays, so the
                // minimum shown time still counts from the first show.
                resumed != null && now - lastTextAt >= SHOW_AFTER_MS -> copy(resumedAtMs = null)
                // Shown at 13_000 and resumed at 13_200: it hides at 14_000, after 1,000 ms shown
                // and 800 ms flowing.
                resumed != null && now - active >= MIN_SHOWN_MS && now - resumed >= FLOWING_MS -> StallChip(shownAtMs = null, resumedAtMs = null)
                else -> this
            }
        }
    }

    companion object {
        const val SHOW_AFTER_MS: Long = 3_000L
        const val MIN_SHOWN_MS: Long = 1_000L
        const val FLOWING_MS: Long = 500L
        const val TICK_MS: Long = 100L
    }
}
