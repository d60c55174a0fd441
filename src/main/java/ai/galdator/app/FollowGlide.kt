package ai.galdator.app

/**
 * A timed glide of an offset from [from] to [to], starting at [start] and
 * lasting [duration] seconds.
 */
data class FollowGlide(
    val from: Double,
    val to: Double,
    val start: Double,
    val duration: Double,
    /** Applies cubic smoothstep easing over the progress so the glide
     *  arrives velocity-zero; otherwise the glide is linear. */
    val eased: Boolean = false,
) {
    /** Raw progress 0..1 BEFORE any easing. A non-positive duration counts
     *  as already finished. */
    fun progress(now: Double): Double {
        // A zero duration would otherwise divide by zero.
        if (duration <= 0) return 1.0
        // For example, start 1.0, duration 0.12 and now 1.06 give 0.5. Times before start clamp to
        // 0.
        return ((now - start) / duration).coerceIn(0.0, 1.0)
    }

    /** Position at [now]: linear by default; eased (velocity-zero endpoint)
     *  when [eased] is set. */
    fun offset(now: Double): Double {
        // Smoothstep 3p² − 2p³ has zero slope at p = 0 and p = 1. For example, p = 0.25 gives
        // 0.15625 and p = 0.5 gives 0.5.
        val u = progress(now).let { p -> if (eased) p * p * (3.0 - 2.0 * p) else p }
        return from + (to - from) * u
    }

    /** True once the glide has reached its target. */
    fun isFinished(now: Double): Boolean = progress(now) >= 1.0

    /**
     * The thresholds rise 8 < 28 < 80, and every check is strict, so a delta equal to a threshold
     * does not cross it.
     */
    companion object {
        const val FOLLOW_GLIDE_DURATION = 0.12

        const val JUMP_GLIDE_DURATION = 0.40

        /** Deltas at or below this don't start a glide. */
        const val START_THRESHOLD = 8.0

        /** Deltas above this retarget a running glide. */
        const val RETARGET_THRESHOLD = 28.0

        /** Deltas above this count as a jump. */
        const val JUMP_THRESHOLD = 80.0

        /** Glide only in [PinMode.THROTTLED], and only once the delta
         *  exceeds [START_THRESHOLD]. */
        fun shouldStart(delta: Double, mode: PinMode): Boolean =
            mode == PinMode.THROTTLED && delta > START_THRESHOLD

        fun isJump(delta: Double): Boolean = delta > JUMP_THRESHOLD

        fun shouldRetarget(delta: Double): Boolean = delta > RETARGET_THRESHOLD
    }
}
