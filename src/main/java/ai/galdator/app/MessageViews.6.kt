package ai.galdator.app

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * Long-press menu of a text bubble with a single copy item.
 * The menu is dismissed before the copy runs.
 */

@Composable
fun CopyContextMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    onCopy: () -> Unit,
) {
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        // Fixed menu width.
        modifier = Modifier.width(250.dp).testTag("chat.copyMenu"),
        shape = RoundedCornerShape(14.dp),
        containerColor = GaldatorColors.secondaryBackground,
    ) {
        DropdownMenuItem(
            text = { Text("Copy") },
            onClick = { onDismiss(); onCopy() },
            trailingIcon = { Icon(painterResource(R.drawable.ic_content_copy), contentDescription = null) },
            contentPadding = PaddingValues(horizontal = 16.dp),
        )
    }
}

/** Context menu of a photo in the chat. */

@Composable
fun ImageContextMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    image: ChatImage,
    actions: ImageActions,
) {
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("chat.imageMenu"),
    ) { ImageMenuItems(image, actions, onDismiss) }
}

/**
 * Items of the context menu of a photo, one per [ImageMenu] row whose action is available.
 */

@Composable
fun ImageMenuItems(image: ChatImage, actions: ImageActions, onDismiss: () -> Unit) {
    // The icon name picks the action. Any name other than "content_copy" or "download" falls
    // through to share, so a new kind of row needs its own branch here.
    ImageMenu.rows(actions).forEach { row ->
        // Rows without an action are skipped.
        val action = when (row.icon) {
            "content_copy" -> actions.copy
            "download" -> actions.save
            else -> actions.share
        } ?: return@forEach
        DropdownMenuItem(
            text = { Text(row.title) },
            onClick = { onDismiss(); action(image) },
            modifier = Modifier.testTag("chat.imageMenu.${row.title}"),
            leadingIcon = { ImageMenuIcon(row.icon) },
        )
    }
}

/** Menu row icon by its icon name. */

@Composable
private fun ImageMenuIcon(icon: String) {
    if (icon == "share") {
        Icon(Icons.Outlined.Share, contentDescription = null)
    } else {
        // Any name other than "share" or "content_copy" gets the download drawable.
        Icon(
            painter = painterResource(
                if (icon == "content_copy") R.drawable.ic_content_copy
                else R.drawable.ic_download
            ),
            contentDescription = null,
        )
    }
}
