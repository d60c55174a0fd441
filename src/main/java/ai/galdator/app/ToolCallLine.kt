/*
 * Renders a tool-call message inside a column as two monospace texts. The first is a small
 * secondary-colour label prefixed "tool · " with the call, and the second is the message body.
 * Padding is 12 dp on each side, 10 dp above the label, 4 dp between the two texts and 10 dp below
 * the body.
 */
package ai.galdator.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

internal class ToolCallLine(private val message: ChatMessage) {
    @Composable
    fun ColumnScope.Panel() {
        // Tool call and its output, in monospace.
        Text(
            text = "tool · ${message.toolCall}",
            style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace),
            color = GaldatorColors.secondaryLabel,
            modifier = Modifier.padding(start = 12.dp, end = 12.dp, top = 10.dp),
        )
        Text(
            text = message.text,
            style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
            modifier = Modifier.padding(start = 12.dp, end = 12.dp, top = 4.dp, bottom = 10.dp),
        )
    }
}
