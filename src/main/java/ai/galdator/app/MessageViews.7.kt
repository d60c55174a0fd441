package ai.galdator.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
fun ReplyContextMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    onThinkHarder: (() -> Unit)?,
    onCopy: () -> Unit
) {
    // Each item calls onDismiss before its own action, so the menu is asked to close on any
    // selection, even if the action then fails.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        modifier = Modifier.width(250.dp).testTag("chat.replyMenu"),
        shape = RoundedCornerShape(14.dp),
        containerColor = GaldatorColors.secondaryBackground 
    ) {
        // The Think Harder item exists only when a handler is passed; a null handler hides the
        // entry instead of disabling it. Copy is always shown.
        if (onThinkHarder != null) {
            DropdownMenuItem(
                text = {},
                onClick = { onDismiss(); onThinkHarder() },
                modifier = Modifier.testTag("chat.thinkHarder"),
                trailingIcon = {},
                contentPadding = PaddingValues(horizontal = 16.dp)
            )
        }
        DropdownMenuItem(
            text = {},
            onClick = { onDismiss(); onCopy() },
            trailingIcon = {},
            contentPadding = PaddingValues(horizontal = 16.dp)
        )
    }
}

// ----- Top of Chat Where Chip -----

@Composable
fun ChipMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    onModelInfo: () -> Unit,
    onCopyModelID: () -> Unit
) {
    // Matches the reply menu's width, shape and colour so both menus look the same.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        modifier = Modifier.width(250.dp).testTag("chat.whereChipMenu"),
        shape = RoundedCornerShape(14.dp),
        containerColor = GaldatorColors.secondaryBackground
    ) {
        DropdownMenuItem(
            text = {},
            onClick = { onDismiss(); onModelInfo() },
            trailingIcon = {},
            contentPadding = PaddingValues(horizontal = 16.dp)
        )
        DropdownMenuItem(
            text = {},
            onClick = { onDismiss(); onCopyModelID() },
            trailingIcon = {},
            contentPadding = PaddingValues(horizontal = 16.dp)
        )
    }
}

/**
 * Stacks the reply, then an optional sent mark, then an optional marker, all left-aligned. A null
 * argument drops its line entirely.
 */
@Composable
fun ReplyWithMarkers(
    reply: @Composable () -> Unit,
    sentMark: Pair<String, Boolean>?,
    marker: String?,
    onRetry: (() -> Unit)?
) {
    Column(horizontalAlignment = Alignment.Start) {
        reply()
        // The pair is (label, dim). This line is never given onRetry.
        sentMark?.let { (label, dim) -> ReplyMarkerLine(label = label, dim = dim) }
        // Only the marker line gets onRetry, which may itself be null.
        marker?.let { ReplyMarkerLine(label = it, onRetry = onRetry) }
    }
}
