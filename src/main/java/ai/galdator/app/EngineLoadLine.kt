package ai.galdator.app

/**
 * The load line for a "generating" voice line, chosen from observed
 * engine-load events rather than a timer alone.
 *
 * A load line replaces the thinking label only while a load covers the
 * moment in question; otherwise the thinking label is shown.
 */
object EngineLoadLine {
    /**
     * The load must have run this long, 3 s, before LOADING replaces the thinking label.
     */
    const val QUIET_MS = 3000.0
    const val LOADING = "loading the model…"
    const val PREPARING_FOR_IMAGES = "preparing the model for images… this happens once"

    /**
     * Observed engine-load events, as offsets from the send instant. Values
     * are null while not known.
     */
    data class Load(
        val loadStartMs: Double?,
        val loadEndsAtMs: Double?,
        /** whether the model can take images */
        val imageCapable: Boolean,
        /** whether a built image is already cached on this install */
        val cachePresent: Boolean,
        /** when the one-time image rebuild was reported */
        val rebuildSeenAtMs: Double?,
    )

    /**
     * @param atMs ms since the send instant
     * @param load the recorded engine-load events, relative to the send
     */
    fun line(atMs: Double, load: Load): String {
        /**
         * activityLabel takes seconds, so 4500 ms becomes 4.5.
         */
        val base = activityLabel(ActivityState.Thinking, atMs / 1000.0)
        val loadStart = load.loadStartMs ?: return base
        // Outside the load window there is nothing to add.
        if (atMs < loadStart) return base
        /**
         * The end is exclusive: exactly at loadEndsAtMs the thinking label returns.
         */
        if (load.loadEndsAtMs != null && atMs >= load.loadEndsAtMs) return base

        // "Preparing for images" when the model takes images and either no
        // built image is cached or the rebuild has been reported by now.
        val rebuilding = load.imageCapable &&
            (!load.cachePresent || load.rebuildSeenAtMs?.let { atMs >= it } == true)
        /**
         * This wins over the quiet period, so it shows from the first moment of the load.
         */
        if (rebuilding) return PREPARING_FOR_IMAGES

        /**
         * Example: the load started 500 ms before the send (-500) and atMs is 2600, so 3100 ≥ 3000
         * and LOADING is shown.
         */
        return if (atMs - loadStart >= QUIET_MS) LOADING else base
    }
}
