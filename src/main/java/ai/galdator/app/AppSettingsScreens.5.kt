package ai.galdator.app

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

// A row that shows the selected option and opens a dropdown menu of choices.
@Composable
private fun <T> MenuRow(
    label: String,
    glyph: String,
    options: List<T>,
    selected: T,
    text: (T) -> String,
    enabled: Boolean = true,
    onPick: (T) -> Unit,
) {
    // Menu visibility is local to this row. When disabled, the row gets no click handler, so the
    // menu can never open.
    var open by remember { mutableStateOf(false) }
    // The Box anchors the dropdown to the row rather than to the parent layout.
    Box {
        InsetRow(
            label = label,
            leading = {
                if (glyph == "↔") WidthGlyph() else Text(glyph, color = GaldatorColors.tint, style = MaterialTheme.typography.titleMedium)
            },
            trailing = {
                Text(
                    text(selected),
                    color = if (enabled) GaldatorColors.secondaryLabel else GaldatorColors.tertiaryLabel,
                    style = MaterialTheme.typography.bodyLarge,
                )
                UpDownChevrons(tint = if (enabled) GaldatorColors.secondaryLabel else GaldatorColors.tertiaryLabel)
            },
            onClick = if (enabled) ({ open = true }) else null,
        )
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The check mark uses equality with selected. If selected is not in options, no item
            // is marked. Unmarked items get three spaces of padding. Each pick closes the menu
            // before calling onPick.
            options.forEach { opt ->
                DropdownMenuItem(
                    text = { Text((if (opt == selected) "✓ " else "   ") + text(opt)) },
                    onClick = {
                        open = false
                        onPick(opt)
                    },
                )
            }
        }
    }
}
