package ai.galdator.app

/**
 * Transcript follow state: settle and hold windows around generation start
 * and end, pin throttling, and a latch that records when the user scrolled
 * away from the end during a drag.
 */
class TranscriptFollow(private val now: () -> Double) {
    /** Whether a generation is currently running. */
    var generating = false
        private set

    /** Set when the user dragged away from the end; cleared at the end. */
    var interrupted = false
        /**
         * The listener fires only on an actual change, never on repeated writes of the same value.
         */
        private set(value) {
            if (field != value) {
                field = value
                onInterruptionChanged?.invoke(value)
            }
        }

    /** Notified whenever [interrupted] changes. */
    var onInterruptionChanged: ((Boolean) -> Unit)? = null

    private var isUserDriving = false

    /** Offset at which the current drag began. */
    private var dragAnchorY = 0.0

    /** Last reported scroll offset. */
    private var currentOffset = 0.0

    /** Time until which the viewport settles. */
    private var settleUntil = 0.0

    /** Time until which the viewport holds at [holdY]. */
    private var holdUntil = 0.0

    /** Offset held after an interrupted generation ends. */
    private var holdY: Double? = null

    /** Time of the last pin, or a negative value when none happened yet. */
    private var lastPinAt = -1.0

    fun update(generating: Boolean) {
        // Edges are detected before the field is overwritten, so repeated calls with the same
        // value do nothing.
        val started = generating && !this.generating
        val ended = !generating && this.generating
        this.generating = generating
        if (started) {
            // A new generation drops any leftover hold and interruption, so following resumes.
            releaseHold()
            interrupted = false
            armSettle(SETTLE_AT_START)
            // Resetting the pin time lets the first throttled pin of the run pass at once.
            lastPinAt = -1.0
        }
        if (ended) {
            // If the user scrolled away, the viewport holds its current offset instead of
            // settling. The return skips arming a settle.
            if (interrupted) {
                armHold(HOLD_AT_END)
                return
            }
            armSettle(SETTLE_AT_END)
        }
    }

    private fun armSettle(seconds: Double) {
        settleUntil = now() + seconds
    }

    private fun armHold(seconds: Double) {
        holdY = currentOffset
        holdUntil = now() + seconds
    }

    private fun releaseHold() {
        holdY = null
        holdUntil = 0.0
    }

    fun intent(): TranscriptViewport =
        TranscriptViewport.resolve(generating, interrupted, now(), settleUntil, holdY, holdUntil)

    /** Immediate pins always pass; others are throttled to [MIN_PIN_INTERVAL]. */
    fun mayPin(mode: PinMode): Boolean {
        if (mode == PinMode.IMMEDIATE) {
            lastPinAt = now()
            return true
        }
        val current = now()
        // Example: a pin at 1.00 then a request at 1.03 is refused, since 0.03 < 0.04.
        if (lastPinAt >= 0.0 && current - lastPinAt < MIN_PIN_INTERVAL) {
            return false
        }
        lastPinAt = now()
        return true
    }

    fun onDragBegan(offsetY: Double) {
        isUserDriving = true
        dragAnchorY = offsetY
        // A drag cancels both the settle and the hold, so neither pulls against the user.
        settleUntil = 0.0
        releaseHold()
    }

    fun onScrolled(offsetY: Double, distanceFromEnd: Double, userDriving: Boolean) {
        currentOffset = offsetY
        // Being within 50 of the end clears the interruption.
        if (distanceFromEnd <= INTERRUPTION_THRESHOLD) {
            interrupted = false
            if (!userDriving) {
                isUserDriving = false
                return
            }
        } else if (userDriving && dragAnchorY - offsetY > INTERRUPTION_THRESHOLD) {
            interrupted = true
        }
    }

    fun onDragEnded() {
        isUserDriving = false
    }

    companion object {
        const val HOLD_AT_END = 1.0
        const val INTERRUPTION_THRESHOLD = 50.0
        const val MIN_PIN_INTERVAL = 0.04
        const val SETTLE_AT_END = 1.0
        const val SETTLE_AT_START = 0.6
    }
}
