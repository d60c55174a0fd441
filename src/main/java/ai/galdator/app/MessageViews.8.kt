package ai.galdator.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// A muted line for a marker-only reply body, with an optional retry action.
// Markers without copy collapse to nothing.
@Composable
fun ReplyMarkerLine(markerId: String, onRetry: (() -> Unit)? = null, failed: Boolean = false) {
    // The retry action is dropped along with the text, even when onRetry is given.
    val text = ReplyMarkerCopy.text(markerId) ?: return
    Row(
        modifier = Modifier
            .padding(top = 4.dp)
            .testTag("chat.replyMarker"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight without fill lets a long marker text wrap inside the row so the retry action
        // keeps its space, while a short text stays at its natural width.
        Text(
            text = text,
            modifier = Modifier.weight(1f, fill = false),
            color = if (failed) GaldatorColors.red else GaldatorColors.secondaryLabel,
            style = MaterialTheme.typography.bodySmall,
        )
        // Retry shows whenever a callback is passed; failed only changes the text color.
        if (onRetry != null) {
            Text(
                text = "retry",
                modifier = Modifier
                    .clickable(onClick = onRetry)
                    .semantics { contentDescription = "retry" }
                    .testTag("chat.markerRetry"),
                color = GaldatorColors.tint,
                style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold),
            )
        }
    }
}
