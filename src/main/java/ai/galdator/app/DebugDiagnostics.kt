package ai.galdator.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import androidx.metrics.performance.JankStats

/**
 * On-device diagnostics for debug builds, currently JankStats. Janky frames are
 * written to the device log only.
 *
 * Tracking is switched on and off with each activity's resume/pause, so frames are
 * only reported while the activity is in the foreground.
 */
object DebugDiagnostics {
    const val JANK_TAG = "JankStats"

    /** State key a [JankScreenState] scope sets for the queried view's hierarchy. */
    const val SCREEN_STATE = "screen"

    /**
     * Only activities created after this call get an entry, so earlier ones are never tracked.
     */
    fun install(app: Application) {
        // Only debug builds track jank.
        if (!BuildConfig.DEBUG) return

        app.registerActivityLifecycleCallbacks(JankTracker())
    }

    private class JankTracker : Application.ActivityLifecycleCallbacks {

        // One JankStats instance per activity window.
        private val stats = HashMap<Activity, JankStats>()

        /**
         * Runs after the activity's own onCreate, once per activity instance.
         */
        override fun onActivityPostCreated(activity: Activity, savedInstanceState: Bundle?) {
            // The frame listener fires for every captured frame, so only janky frames
            // are logged together with their states.
            // Paused when created; tracking is enabled on resume.
            stats[activity] = JankStats.createAndTrack(activity.window) { frame ->
                if (!frame.isJank) return@createAndTrack
                // Integer division truncates, e.g. 16_900_000 ns is logged as 16 ms.
                Log.w(
                    JANK_TAG,
                    "janky frame ${frame.frameDurationUiNanos / 1_000_000} ms " +
                        frame.states.joinToString { "${it.key}=${it.value}" }
                )
            }.apply { isTrackingEnabled = false }
        }

        override fun onActivityResumed(activity: Activity) {
            // Activities without an entry are skipped here and on pause.
            stats[activity]?.isTrackingEnabled = true
        }

        override fun onActivityPaused(activity: Activity) {
            stats[activity]?.isTrackingEnabled = false
        }

        override fun onActivityDestroyed(activity: Activity) {
            // Removing the entry keeps the map from holding a destroyed activity and its window.
            stats.remove(activity)?.isTrackingEnabled = false
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityStarted(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {}
    }
}
