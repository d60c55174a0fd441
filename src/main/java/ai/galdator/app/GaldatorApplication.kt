package ai.galdator.app

import android.app.Application

/**
 * Holds the app's [AppState] for the lifetime of the process.
 */
class GaldatorApplication : Application() {
    /** The app state once it has been created, null before that. Volatile
     * because it may be read off the thread that writes it. */
    @Volatile
    var state: AppState? = null

    override fun onCreate() {
        super.onCreate()
        // Isolated processes skip diagnostics and clipboard setup.
        if (android.os.Process.isIsolated()) return
        DebugDiagnostics.install(this)
        Clipboard.onProcessStart(this)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // From RUNNING_LOW up, the open engines are evicted to give memory back.
        if (level >= TRIM_MEMORY_RUNNING_LOW) {
            state?.evictEngines(level)
        }
    }
}
