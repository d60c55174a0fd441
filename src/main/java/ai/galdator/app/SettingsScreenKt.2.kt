package ai.galdator.app

import ai.galdator.providers.WhereLocality
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** A title and a message, with an optional tappable [action] line that calls [onAction]. */
@Composable
fun Banner(title: String, message: String, action: String?, onAction: () -> Unit) {
    Surface {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(message, color = GaldatorColors.secondaryLabel, style = MaterialTheme.typography.bodySmall)
            // A null action hides the line, so onAction can't be triggered from this banner.
            if (action != null) {
                Text(
                    action,
                    modifier = Modifier.padding(top = 6.dp).clickable(onClick = onAction),
                    color = GaldatorColors.tint,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }
    }
}

// ---- Widgets ---------------------------------------------------------------------------

/** A row card that carries its own actions: a [download] glyph, a checkmark when
 *  [isSelected], [e2ee] marking, download [progress], AND long-press/⋯ [menu] items.
 *  [glyph] shows in the leading icon slot; [leadingGlyph], when given, is the slot's
 *  content. Without [glyphTint], the tint follows [locality]. With [swipe], the row
 *  gets a trailing swipe action. */
@Composable
private fun WhereRowView(title: String, caption: String, locality: WhereLocality? = null, captionWarns: Boolean = false, trailingText: String? = null, progress: Double? = null, onCancel: () -> Unit = {}, isSelected: Boolean = false, e2ee: Boolean = false, onClick: (() -> Unit), menu: List<Pair<String, () -> Unit>> = emptyList(), titleColor: Color = GaldatorColors.label, glyph: ImageVector? = null, glyphTint: Color? = null, chevron: Boolean = false, download: Boolean = false, isFirstRunRow: Boolean = false, leadingGlyph: (@Composable (() -> Unit))? = null, swipe: Pair<String, () -> Unit>? = null, modifier: Modifier = Modifier, ) {
    // The open state lives here rather than in WhereRowBody, which gets only the current value and
    // a setter. remember keeps it across recompositions, and it starts closed whenever the row
    // enters composition.
    val swipeOpen = remember { mutableStateOf(false) }
    // An explicit glyphTint always wins. Otherwise Online and Universal rows get the tint colour,
    // and any other locality, including null, falls back to secondaryLabel.
    val resolvedGlyphTint = glyphTint
        ?: (if (locality == WhereLocality.Online || locality == WhereLocality.Universal) GaldatorColors.tint else GaldatorColors.secondaryLabel)
    // The body is built as a lambda so the same content can either be wrapped by TrailingSwipe or
    // invoked directly.
    val row: @Composable () -> Unit = {
            WhereRowBody(
            title = title,
            caption = caption,
            captionWarns = captionWarns,
            trailingText = trailingText,
            progress = progress,
            onCancel = onCancel,
            isSelected = isSelected,
            e2ee = e2ee,
            onClick = onClick,
            menu = menu,
            titleColor = titleColor,
            glyph = glyph,
            glyphTint = resolvedGlyphTint,
            chevron = chevron,
            download = download,
            isFirstRunRow = isFirstRunRow,
            leadingGlyph = leadingGlyph,
            locality = locality,
            swipeOpen = swipeOpen.value,
            onSwipeOpenChange = { swipeOpen.value = it },
            modifier = modifier
        )
    }
    // The pair's first element is the label and its second the action. Without swipe, the row is
    // drawn bare.
    if (swipe != null) TrailingSwipe(swipe.first, swipe.second, content = row) else row()
}
