package ai.galdator.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Composable lambda singletons used in ImageViewer.kt: the "done" text button
 * label and the share glyph.
 */
internal object ComposableSingletonsImageViewer {

    /** Label of the "done" text button. */
    val doneLabel: @Composable RowScope.() -> Unit = { Text("done", color = Color.White) }

    /** White share glyph. */
    val shareGlyph: @Composable () -> Unit =
        { ShareGlyph(Color.White, 22.dp) }
}
