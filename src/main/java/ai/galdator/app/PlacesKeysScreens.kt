package ai.galdator.app

import ai.galdator.providers.WhereLocality
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Slot contents held as constants so their lambda references stay stable.
private val homeLocalityGlyph: @Composable () -> Unit = {
    LocalityGlyph(WhereLocality.HOME, color = GaldatorColors.tint)
}
private val keyGlyph: @Composable () -> Unit = { KeyGlyph() }
/**
 * A null content description marks the icon as decorative, so accessibility services skip it.
 */
private val addIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Add, null, Modifier.size(20.dp),
        tint = GaldatorColors.tint)
}
/**
 * RowScope receiver lets this fill row-content slots, such as a Material3 button's content.
 */
private val editText: @Composable RowScope.() -> Unit = {
    Text("edit", color = GaldatorColors.secondaryLabel,
        style = MaterialTheme.typography.bodyMedium)
}
private val deleteText: @Composable () -> Unit = {
    Text("delete", color = GaldatorColors.red)
}
private val keepButtonText: @Composable RowScope.() -> Unit = { Text("keep") }

private val homeLocalityGlyphAlt: @Composable () -> Unit = {
    LocalityGlyph(WhereLocality.HOME, color = GaldatorColors.tint)
}
private val cloudLocalityGlyph: @Composable () -> Unit = {
    LocalityGlyph(WhereLocality.CLOUD, color = GaldatorColors.tint)
}
/**
 * Same text as deleteText, but typed with a RowScope receiver so it fits slots that take row
 * content; the plain () -> Unit one does not.
 */
private val deleteButtonText: @Composable RowScope.() -> Unit = { Text("delete", color = GaldatorColors.red) }
private val e2eeTag: @Composable RowScope.() -> Unit = { E2EETag() }
