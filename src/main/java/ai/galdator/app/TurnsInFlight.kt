package ai.galdator.app

/**
 * Counts the turns in flight, so `TurnService` stops only when the last one
 * has ended.
 */
class TurnsInFlight {
    /**
     * An extra ended() at zero keeps it at zero and still reports true.
     */
    private var count = 0
    fun began() { count += 1 }
    /** True when that was the LAST turn, so the caller knows to take the
     * foreground notification down. Never goes below zero. */
    fun ended(): Boolean { count = (count - 1).coerceAtLeast(0); return count == 0 }
}
