/*
 * Holds reusable composable slot contents for the settings screens: glyphs and icons, dialog
 * labels, a check mark, a read-only search row and the credits page body. The credits body shows a
 * section header, a group with one row per entry in CREDITS and two footers. Each credits row
 * opens its entry's URL through the platform URI handler when tapped.
 */
package ai.galdator.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

internal val settingsBubbleGlyph: @Composable () -> Unit = {
        BubbleGlyph()
    }
internal val settingsPaletteGlyph: @Composable () -> Unit = {
        PaletteGlyph()
    }
internal val settingsKeyGlyph: @Composable () -> Unit = {
        KeyGlyph()
    }
/**
 * A null content description marks the icon as decorative, so accessibility services skip it.
 */
internal val settingsBuildIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Build, null, Modifier.size(20.dp), GaldatorColors.tint)
    }
internal val settingsPaintbrushGlyph: @Composable () -> Unit = {
        PaintbrushGlyph()
    }
internal val settingsResizeGlyph: @Composable () -> Unit = {
        ResizeGlyph()
    }
internal val settingsAreYouSureText: @Composable () -> Unit = { Text("are you sure?") }
/**
 * The RowScope receiver lets these labels fill row-scoped slots, such as Material3 button content.
 */
internal val settingsDeleteText: @Composable RowScope.() -> Unit = { Text("delete", color = MaterialTheme.colorScheme.error) }
internal val settingsCancelText: @Composable RowScope.() -> Unit = { Text("cancel") }
internal val settingsSelectedCheck: @Composable RowScope.() -> Unit = { SelectedCheck() }
/**
 * The row gets no click handler, so it only shows that search is already selected.
 */
internal val settingsSearchBuiltInRow: @Composable () -> Unit = {
        InsetRow(
            title = "search is built in here",
            titleColor = GaldatorColors.secondaryLabel,
            trailingContent = { SelectedCheck() },
        )
    }
internal val settingsArrowUpRightGlyph: @Composable RowScope.() -> Unit = { ArrowUpRightGlyph() }
internal val settingsSearchIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Search, null, Modifier.size(20.dp), GaldatorColors.tint)
    }
internal val settingsArrowText: @Composable RowScope.() -> Unit = { Text("↗", color = GaldatorColors.tint) }
internal val creditsContent: @Composable ColumnScope.() -> Unit = {
        val uriHandler = LocalUriHandler.current
        Section("open source")
        Group {
            // An empty CREDITS list leaves the group with no rows.
            for (credit in CREDITS) {
                // The subtitle joins role and licence, so a role "ui toolkit" with licence
                // "apache-2.0" shows "ui toolkit · apache-2.0".
                InsetRow(credit.name, "${credit.role} · ${credit.license}", onClick = {
                    uriHandler.openUri(credit.url)
                }, trailingContent = { Text("↗", color = GaldatorColors.tint) })
            }
        }
        Footer("galdator redistributes these. their licences travel with the app; the full texts are at the links above.")
        Section("models")
        Footer("models you download run under their publisher's own licence — gemma under the gemma terms of use, and so on. galdator ships no model weights.")
    }
