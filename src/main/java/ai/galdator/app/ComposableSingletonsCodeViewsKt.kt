package ai.galdator.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambda used by CodeViews.
 */
internal object ComposableSingletonsCodeViews {
    /**
     * Small pill label reading "shell · python".
     */
    internal val shellPythonLabel: @Composable () -> Unit = {
        Text(
            text = "shell · python",
            modifier = Modifier
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.07f))
                .padding(horizontal = 6.dp, vertical = 2.dp),
            color = Color(0xFF99A3B5),
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall.copy(
                fontWeight = FontWeight.Medium,
            ),
        )
    }
}
