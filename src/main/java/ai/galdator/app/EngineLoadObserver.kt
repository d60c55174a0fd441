package ai.galdator.app

import ai.galdator.ondevice.EngineLoadEvents

/**
 * Records the most recent on-device engine load as its events arrive, so the
 * send path can ask for the current loading line.
 */
class EngineLoadObserver : EngineLoadEvents {

    data class Observed(
        val startedMs: Long,
        val endedMs: Long? = null,
        val imageCapable: Boolean,
        val cachePresent: Boolean,
        val rebuildSeenMs: Long? = null,
    ) {
        /** Rebases the recorded times onto the send instant; a load that ended by then yields no times. */
        fun load(sendMs: Long): EngineLoadLine.Load {
            // A load that had ended by the send leaves loadStartMs null, so the thinking label is
            // shown.
            if (endedMs != null && endedMs <= sendMs) return EngineLoadLine.Load(null, null, imageCapable, cachePresent, null)
            // This is negative for events before the send.
            fun rel(ms: Long) = ms - sendMs
            return EngineLoadLine.Load(
                loadStartMs = rel(startedMs).toDouble(),
                loadEndsAtMs = endedMs?.let { rel(it).toDouble() },
                imageCapable = imageCapable,
                cachePresent = cachePresent,
                rebuildSeenAtMs = rebuildSeenMs?.let { rel(it).toDouble() },
            )
        }
    }

    @Volatile
    var current: Observed? = null
        private set

    override fun began(atMs: Long, imageCapable: Boolean, cachePresent: Boolean) {
        // A new load replaces the earlier one and drops its end and rebuild times.
        current = Observed(atMs, imageCapable = imageCapable, cachePresent = cachePresent)
    }

    override fun rebuildSeen(atMs: Long) {
        // Only the first rebuild report is kept, and it is ignored when no load has begun.
        current?.let { if (it.rebuildSeenMs == null) current = it.copy(rebuildSeenMs = atMs) }
    }

    override fun ended(atMs: Long) {
        // An end with no begun load is ignored, and a repeated end overwrites the earlier time.
        current?.let { current = it.copy(endedMs = atMs) }
    }

    /** The load line for a send, or null unless the engine is loading. */
    fun line(sendMs: Long?, nowMs: Long): String? {
        val send = sendMs ?: return null
        val obs = current ?: return null
        val observed = obs.load(send)
        val line = EngineLoadLine.line((nowMs - send).toDouble(), observed)
        // The plain thinking label maps to null, so callers keep their own label.
        return line.takeIf { it == EngineLoadLine.PREPARING_FOR_IMAGES || it == EngineLoadLine.LOADING }
    }

    companion object {
        val shared = EngineLoadObserver()
    }
}
