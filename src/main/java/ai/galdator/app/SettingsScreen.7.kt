package ai.galdator.app

import ai.galdator.providers.Provider
import ai.galdator.providers.WhereGetPolicy
import ai.galdator.providers.WhereLocality
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/** ADD row: a tinted action row; the chevron flag turns on both drill and arrow. */
@Composable
private fun AddRow(
    label: String,
    caption: String,
    locality: WhereLocality,
    glyph: ImageVector? = null,
    chevron: Boolean = false,
    leadingGlyph: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) = WhereRowView(label, caption, locality, glyphTint = GaldatorColors.tint, // an ADD row always uses the tint register
    icon = glyph, onClick = onClick, drill = chevron, arrow = chevron, leading = leadingGlyph)

/** ADD a MODEL row for a provider — `+` + "add a model to …", a tinted action that pulls a model onto this
 *  machine. Hands the provider id up. */
@Composable
private fun PullRow(policy: WhereGetPolicy, p: Provider, onDownload: (String) -> Unit) = WhereRowView(
    "add a model to ${policy.browseName(p)}",
    "pulls it onto the machine — it appears above when it lands", WhereLocality.HOME,
    onClick = { onDownload(p.id) }, glyphTint = GaldatorColors.tint,
    drill = true, leading = { Text("+") },
)
