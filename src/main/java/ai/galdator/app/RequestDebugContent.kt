package ai.galdator.app

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Debug card for the last request. */
@Composable
internal fun RequestDebugContent(info: LastRequestDebugInfo, onCopy: (String) -> Unit) {
    // Fixed 32 dp top inset; callers cannot pass their own modifier.
    RequestDebugCard(info, onCopy, Modifier.padding(top = 32.dp))
}
