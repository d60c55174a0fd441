/*
 * Shows the last request's debug log as a card. The text is produced by
 * RequestDebugText.debugText, remembered per info, and the same string is both displayed and
 * passed to onCopy. A header row joins provider and model names and holds a copy button.
 * RequestDebugContent only adds top spacing around the card.
 */
package ai.galdator.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

/** Debug card for the last request. */
@Composable
internal fun RequestDebugContent(info: LastRequestDebugInfo, onCopy: (String) -> Unit) {
    // The wrapper differs from the card only by the 32dp top padding.
    RequestDebugCard(info, onCopy, Modifier.padding(top = 32.dp))
}

/** The request log of the last turn as a card, in its plain-text form, with a copy button. */
@Composable
internal fun RequestDebugCard(info: LastRequestDebugInfo, onCopy: (String) -> Unit, modifier: Modifier = Modifier) {
    // The same scrubbed text is shown and copied.
    val text = remember(info) { RequestDebugText.debugText(info) }
    // The caller's modifier comes first. clip precedes background so the fill gets the 14dp
    // rounded corners. The 12dp padding comes after background, insetting content inside the
    // coloured area.
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(GaldatorColors.secondaryBackground)
            .padding(12.dp).testTag("chat.requestDebug"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Empty names are dropped before joining, so no stray separator appears. Provider "A"
            // with an empty model gives "A", and both empty gives an empty label. weight(1f)
            // pushes the copy button to the row's end.
            Text(
                listOf(info.providerName, info.modelID).filter { it.isNotEmpty() }.joinToString(" · "),
                Modifier.weight(1f),
                color = GaldatorColors.label,
                style = MaterialTheme.typography.labelLarge,
            )
            // Because clickable comes before padding, the 4dp padding lies inside the tap area.
            // The click copies the remembered text rather than recomputing it.
            Row(
                Modifier.clickable { onCopy(text) }.semantics { contentDescription = "copy request log" }.padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The glyph and label share the tint colour, so they read as one button.
                CopyGlyph(GaldatorColors.tint, 12.dp)
                Text("copy", color = GaldatorColors.tint, style = MaterialTheme.typography.labelMedium)
            }
        }
        // The full log is set in monospace, and no line limit is set here.
        Text(text, color = GaldatorColors.secondaryLabel, style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace))
    }
}
