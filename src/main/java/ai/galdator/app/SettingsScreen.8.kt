package ai.galdator.app

import ai.galdator.providers.ModelBrowserQuery
import ai.galdator.providers.WhereFilter
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// The filter row shows a count label, a dropdown trigger and a menu of
// checkable show-only filters.

@Composable
private fun FilterRow(
    count: String?,
    control: String,
    showOnly: Set<ModelBrowserQuery.Filter>,
    onChange: (Set<ModelBrowserQuery.Filter>) -> Unit,
) {
    // The control opens a dropdown where each row toggles one show-only filter
    // on or off; the box keeps the menu anchored to its trigger. The count label
    // sits left of the control.
    var open by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .heightIn(min = 44.dp)
            .testTag("where.filter"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null count shows as empty text. The weight takes the leftover width, so the control
        // sits at the right edge.
        Text(
            count ?: "", style = MaterialTheme.typography.bodyMedium,
            color = GaldatorColors.secondaryLabel,
            modifier = Modifier.weight(1f).testTag("where.filter.count"),
        )
        Box(contentAlignment = Alignment.TopStart) {
            // Bold tint marks that at least one filter is on.
            Text(
                "≡ $control ⌄", style = MaterialTheme.typography.bodyMedium.copy(
                    fontWeight = if (showOnly.isNotEmpty()) {
                        FontWeight.SemiBold
                    } else {
                        FontWeight.Normal
                    },
                ),
                color = if (showOnly.isNotEmpty()) {
                    GaldatorColors.tint
                } else {
                    GaldatorColors.secondaryLabel
                },
                modifier = Modifier
                    .clickable { open = true }
                    .padding(vertical = 10.dp)
                    .testTag("where.filter.control"),
            )
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                Text(
                    "show only", style = MaterialTheme.typography.labelSmall,
                    color = GaldatorColors.secondaryLabel,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                )
                // Only offered filters get rows. A filter in showOnly that is not offered still
                // makes the control look active, but it cannot be unchecked here.
                WhereFilter.offered.forEach { filter ->
                    val on = filter in showOnly
                    // Clicking never sets open to false, so the menu stays open and several
                    // filters can be toggled in one visit. Each click hands the parent a new set;
                    // nothing shows as checked until the parent passes that set back in as
                    // showOnly. Test tags are built from summary, so offered filters need distinct
                    // summaries to be told apart.
                    DropdownMenuItem(
                        text = { Text((if (on) "✓ " else "   ") + filter.label) },
                        onClick = { onChange(if (on) showOnly - filter else showOnly + filter) },
                        modifier = Modifier.testTag("where.filter.${filter.summary}"),
                    )
                }
            }
        }
    }
}
