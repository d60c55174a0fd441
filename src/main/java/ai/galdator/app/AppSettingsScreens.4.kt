package ai.galdator.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.TextFields
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// The appearance settings page, which lays out the colour, font design, font width and font size rows inside inset groups.
@Composable
private fun ColumnScope.AppearancePage(page: MutableState<String>, settings: AppSettings, state: MutableIntState) {
    InsetGroup(Modifier.padding(top = 8.dp), rowHeight = 52.dp) {
        // Tapping switches the page state to "color" instead of opening an inline menu; the
        // trailing text is the lowercased tint name.
        InsetRow("color", onClick = { page.value = "color" }, icon = { Icon(Icons.Rounded.Palette, null, Modifier.size(20.dp), tint = AppSymbol) }, trailing = { Text(settings.appTintColor.name.lowercase(), style = MaterialTheme.typography.bodyLarge, color = GaldatorColors.secondaryLabel) }, showChevron = true)
    }
    Section("font")
    InsetGroup(rowHeight = 52.dp) {
        // Each font change also bumps the revision counter.
        MenuRow("design", "Aa", AppFontDesign.entries.sortedBy { it.name }, settings.appFontDesign, { it.name.lowercase() }) { settings.appFontDesign = it; state.intValue++ }
        // Width can only be picked while the design is STANDARD; under any other design the row is
        // disabled but keeps its stored width. Options are sorted by enum name, not declaration
        // order.
        MenuRow("width", "\u2194", AppFontWidth.entries.sortedBy { it.name }, settings.appFontWidth, { it.name.lowercase() }, enabled = settings.appFontDesign == AppFontDesign.STANDARD) { settings.appFontWidth = it; state.intValue++ }
        // Size opens its own page, so this row changes no setting and leaves the revision counter
        // alone.
        InsetRow("size", onClick = { page.value = "size" }, icon = { Icon(Icons.Rounded.TextFields, null, Modifier.size(20.dp), tint = AppSymbol) }, trailing = { Text(settings.appFontSize.name.lowercase(), style = MaterialTheme.typography.bodyLarge, color = GaldatorColors.secondaryLabel) }, showChevron = true)
    }
}
