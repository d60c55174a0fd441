package ai.galdator.app

import ai.galdator.providers.WhereLocality
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Renders one row with an optional overflow menu. The caller owns the menu's open state through
 * open and setOpen. An empty menu gets no "more" button, so nothing in the row can open it.
 */
@Composable
private fun WhereRowBody(
    title: String,
    caption: String?,
    captionWarns: Boolean,
    trailingText: String?,
    progress: Double?,
    onCancel: () -> Unit,
    isSelected: Boolean,
    e2ee: Boolean,
    onClick: () -> Unit,
    menu: List<Pair<String, () -> Unit>>,
    titleColor: Color,
    glyph: ImageVector?,
    tint: Color,
    chevron: Boolean,
    download: Boolean,
    isFirstRunRow: Boolean,
    leadingGlyph: (@Composable () -> Unit)?,
    locality: WhereLocality?,
    open: Boolean,
    setOpen: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column {
        // The Box holds the row and the DropdownMenu together so the menu is anchored to this row.
        Box {
            // The title and caption are shown lowercased. The chevron uses the tertiary tint only
            // on a first-run row.
            InsetRow(
                title = title.lowercase(),
                // The caption gives way to the progress bar while a download runs.
                subtitle = if (progress != null) null else caption?.lowercase(),
                modifier = modifier,
                onClick = onClick,
                titleColor = titleColor,
                subtitleColor = if (captionWarns) GaldatorColors.orange else GaldatorColors.secondaryLabel,
                subtitleWeight = FontWeight.SemiBold,
                leading = {
                    if (leadingGlyph != null) {
                        // Leading slot precedence is leadingGlyph, then glyph, then the locality
                        // glyph. If all three are null, the slot stays empty.
                        leadingGlyph()
                    } else if (glyph != null) {
                        Icon(glyph, contentDescription = null,
                            modifier = Modifier.size(20.dp), tint = tint)
                    } else {
                        locality?.let { LocalityGlyph(it, tint) }
                    }
                },
                trailing = {
                    if (trailingText != null) {
                        // Trailing items are independent and can appear together, in this order:
                        // text, cancel, check, download.
                        Text(trailingText, color = GaldatorColors.secondaryLabel,
                            style = MaterialTheme.typography.bodySmall)
                    }
                    if (progress != null) {
                        // Cancel control for the running download.
                        Box(
                            modifier = Modifier.size(32.dp).clickable(onClick = onCancel)
                                .semantics { contentDescription = "cancel download" },
                            contentAlignment = Alignment.Center,
                        ) {
                            // The 32dp box is the touch target, which is larger than the visible
                            // 18dp circle.
                            Box(
                                modifier = Modifier.size(18.dp).background(GaldatorColors.tertiaryLabel, CircleShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                // This icon has no description because the enclosing box already
                                // announces "cancel download".
                                Icon(Icons.Filled.Close, contentDescription = null,
                                    modifier = Modifier.size(12.dp), tint = GaldatorColors.groupedCard)
                            }
                        }
                    }
                    if (isSelected) {
                        Icon(Icons.Filled.Check, contentDescription = "selected",
                            modifier = Modifier.size(18.dp), tint = GaldatorColors.tint)
                    }
                    if (download) {
                        // This box exists only to give the glyph a "download" description.
                        Box(
                            modifier = Modifier.semantics { contentDescription = "download" },
                        ) { DownloadGlyph(GaldatorColors.tint, size = 22.dp) }
                    }
                },
                showsChevron = chevron,
                chevronTint = if (chevron && isFirstRunRow) GaldatorColors.tertiaryLabel else GaldatorColors.tint,
                onMorePressed = if (menu.isNotEmpty()) ({ setOpen(true) }) else null,
                shieldContent = if (e2ee) ({ SlidersGlyph(tint = Color(0xFF43A047), side = 22.dp) }) else null,
            )
            DropdownMenu(expanded = open, onDismissRequest = { setOpen(false) }) {
                // The menu closes before the action runs, so it is already closed if the action
                // changes or throws.
                menu.forEach { (label, action) ->
                    DropdownMenuItem(text = { Text(label) }, onClick = { setOpen(false); action() })
                }
            }
        }
        // Download progress bar under the row.
        if (progress != null) {
            // Progress is a fraction, so 0.25 fills a quarter of the bar. Whenever it is non-null,
            // the caption is hidden.
            LinearProgressIndicator(
                progress = { progress.toFloat() },
                modifier = Modifier.fillMaxWidth().padding(start = 52.dp, end = 16.dp, bottom = 10.dp),
                color = GaldatorColors.tint,
                trackColor = GaldatorColors.fill,
            )
        }
    }
}
