package ai.galdator.app

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The [RenderRecorder] renders report to. Null unless one is provided, and rendering without a recorder records nothing.
 */
internal val LocalRenderRecorder = staticCompositionLocalOf<RenderRecorder?> { null }
