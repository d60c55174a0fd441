package ai.galdator.ondevice

/** Progress of building the engine. No-op by default. */
interface EngineLoadEvents {
    fun began(
        atMs: Long,
        imageCapable: Boolean,
        cachePresent: Boolean,
    ) {
    }

    /** The engine was built. */
    fun ended(atMs: Long) {
    }

    /** A cache rebuild was observed. */
    fun rebuildSeen(atMs: Long) {
    }

    /**
     * Overrides nothing, so every event is dropped.
     */
    object None : EngineLoadEvents
}
