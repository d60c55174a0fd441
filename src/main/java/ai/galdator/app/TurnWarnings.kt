package ai.galdator.app

import android.util.Log

/** Development-only visibility for recovered local problems.
 *
 * The default sink is Android's log; tests and diagnostics may replace it. */
public object TurnWarnings {
    /**
     * Volatile so a sink swapped on one thread is seen by other threads.
     */
    @Volatile
    var sink: (String) -> Unit = { Log.w("galdator", "[warning] $it") }

    fun log(message: String) = sink(message)
}
