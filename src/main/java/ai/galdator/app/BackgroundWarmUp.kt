package ai.galdator.app

import android.app.ActivityManager

/**
 * The brain-building policy behind "background warm-up": the warm-up start is foreground-only,
 * and a build that finishes while the app is backgrounded is evicted instead of kept. These
 * predicates stay pure so they are deterministically testable.
 */
internal object BackgroundWarmUp {

    /**
     * True when our process is at importance <= 100 (foreground). Conservative: treats a failed
     * query as foreground.
     */
    fun isForeground(): Boolean = try {
        // The system fills this object in place; smaller importance values mean more foreground.
        val myState = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(myState)
        myState.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    } catch (_: Throwable) {
        // A failed query counts as foreground, so warm-up may start and a finished build is kept,
        // not evicted.
        true
    }

    /** Start the warm-up only when the app is foreground and no foreground load is in flight. */
    fun shouldStart(foreground: Boolean, busy: Boolean): Boolean = foreground && !busy

    /** At build end: evict instead of keeping the brain when backgrounded (unless a foreground
     *  load claimed it). */
    fun shouldEvictAfterBuild(foreground: Boolean, busy: Boolean): Boolean = !foreground && !busy
}
