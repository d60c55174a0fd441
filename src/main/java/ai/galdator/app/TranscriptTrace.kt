/*
 * Appends scroll-geometry and stream-event lines to ScrollTraceFile, stamped in seconds from
 * System.nanoTime, and does nothing while ScrollTraceEnabled.value is false.
 */
package ai.galdator.app

/** Scroll and stream trace lines, written only while scroll tracing is enabled. */
object TranscriptTrace {
    fun geometry(
        offset: Double,
        contentHeight: Double,
        visibleHeight: Double,
        rows: Int,
        generating: Boolean,
        interrupted: Boolean,
        dragged: Boolean,
        following: Boolean,
    ) {
        if (!ScrollTraceEnabled.value) return
        // nanoTime has an arbitrary origin, so t values are only comparable with each other within
        // one process run.
        val now = System.nanoTime().toDouble() / 1e9
        // Each boolean flag is written as 1 or 0.
        ScrollTraceFile.append(
            "[scrolltrace] t=$now offset=$offset contentH=$contentHeight visibleH=$visibleHeight rows=$rows " +
                "gen=${if (generating) 1 else 0} intr=${if (interrupted) 1 else 0} " +
                "drag=${if (dragged) 1 else 0} follow=${if (following) 1 else 0}",
        )
    }

    fun event(name: String) {
        if (!ScrollTraceEnabled.value) return
        ScrollTraceFile.append("[streamevent] t=${System.nanoTime().toDouble() / 1e9} $name")
    }
}
