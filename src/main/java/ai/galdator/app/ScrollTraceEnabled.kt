package ai.galdator.app

/** Process-wide flag that turns scroll tracing on. */
object ScrollTraceEnabled {
    /**
     * Volatile, so a write on one thread is seen by readers on other threads without locking.
     */
    @Volatile
    var value: Boolean = false
}
