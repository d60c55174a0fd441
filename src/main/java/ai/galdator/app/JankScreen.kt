@file:JvmName("DebugDiagnosticsKt")

package ai.galdator.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView
import androidx.metrics.performance.PerformanceMetricsState

/**
 * Call once in any screen composable to tag this Activity's JankStats data with the
 * name of the screen being shown (e.g. `JankScreenState("chat")`); `DebugDiagnostics`
 * reads the entry from each captured frame and logs a janky one attributed to it.
 */
@Composable
fun JankScreenState(name: String) {
    val view = LocalView.current
    // A changed name disposes the old effect before the new one puts its entry.
    DisposableEffect(view, name) {
        // Find the Activity's own tree node via the view hierarchy.
        val holder = PerformanceMetricsState.getHolderForHierarchy(view)
        // When the holder has no state yet, the screen name is not recorded.
        holder.state?.putState(DebugDiagnostics.SCREEN_STATE, name)
        onDispose {
            // Removal is by key, so two screens sharing this view share one entry; the first
            // dispose clears it for both.
            holder.state?.removeState(DebugDiagnostics.SCREEN_STATE)
        }
    }
}
