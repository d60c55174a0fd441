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

/**
 * Top-level vals are built once and the same lambda instance is reused on every composition.
 */
internal val ComposableSingletonsAppSettingsScreensLambda470867859: @Composable () -> Unit = {
        BubbleGlyph()
    }
internal val ComposableSingletonsAppSettingsScreensLambda843016036: @Composable () -> Unit = {
        PaletteGlyph()
    }
internal val ComposableSingletonsAppSettingsScreensLambda1457311187: @Composable () -> Unit = {
        KeyGlyph()
    }
/**
 * A null contentDescription leaves the icon out of accessibility announcements; the row text
 * carries the meaning.
 */
internal val ComposableSingletonsAppSettingsScreensLambda1295124751: @Composable () -> Unit = {
        Icon(Icons.Filled.Build, null, Modifier.size(20.dp), GaldatorColors.tint)
    }
internal val ComposableSingletonsAppSettingsScreensLambda907007371: @Composable () -> Unit = {
        PaintbrushGlyph()
    }
internal val ComposableSingletonsAppSettingsScreensLambda1108692052: @Composable () -> Unit = {
        ResizeGlyph()
    }
internal val ComposableSingletonsAppSettingsScreensLambda979167736: @Composable () -> Unit = { Text("are you sure?") }
/**
 * The theme's error colour marks this as the destructive choice beside "cancel".
 */
internal val ComposableSingletonsAppSettingsScreensLambda443573249: @Composable RowScope.() -> Unit = { Text("delete", color = MaterialTheme.colorScheme.error) }
internal val ComposableSingletonsAppSettingsScreensLambda692371197: @Composable RowScope.() -> Unit = { Text("cancel") }
internal val ComposableSingletonsAppSettingsScreensLambda1806277590: @Composable RowScope.() -> Unit = { SelectedCheck() }
internal val ComposableSingletonsAppSettingsScreensLambda793768496: @Composable () -> Unit = {
        InsetRow(
            title = "search is built in here",
            titleColor = GaldatorColors.secondaryLabel,
            trailingContent = { SelectedCheck() },
        )
    }
internal val ComposableSingletonsAppSettingsScreensLambda1636253133: @Composable RowScope.() -> Unit = { ArrowUpRightGlyph() }
internal val ComposableSingletonsAppSettingsScreensLambda1937103690: @Composable () -> Unit = {
        Icon(Icons.Filled.Search, null, Modifier.size(20.dp), GaldatorColors.tint)
    }
internal val ComposableSingletonsAppSettingsScreensLambda1608956749: @Composable RowScope.() -> Unit = { Text("↗", color = GaldatorColors.tint) }
/**
 * CompositionLocals can only be read during composition, so the handler is read here once and
 * captured by the non-composable onClick callbacks below.
 */
internal val ComposableSingletonsAppSettingsScreensLambda772545399: @Composable ColumnScope.() -> Unit = {
        val uriHandler = LocalUriHandler.current
        Section("open source")
        Group {
            for (credit in CREDITS) {
                // One row per CREDITS entry, in list order; the subtitle joins role and licence,
                // e.g. "library · MIT". An empty list leaves the group empty, but both sections
                // and footers still render.
                InsetRow(credit.name, "${credit.role} · ${credit.license}", onClick = {
                    uriHandler.openUri(credit.url)
                }, trailingContent = { Text("↗", color = GaldatorColors.tint) })
            }
        }
        Footer("galdator redistributes these. their licences travel with the app; the full texts are at the links above.")
        Section("models")
        Footer("models you download run under their publisher's own licence — gemma under the gemma terms of use, and so on. galdator ships no model weights.")
    }
