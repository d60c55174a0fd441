package ai.galdator.app

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The image grid: one tile per image, tap to open, and — when actions are
 * available — long-press for the image's context menu. The grid owns which
 * menu is open because more than one tile is on screen.
 */
@Composable
fun ImageThumbRow(
    images: List<ChatImage>,
    onOpen: (Int) -> Unit,
    modifier: Modifier = Modifier,
    actions: ImageActions = ImageActions(),
) {
    /** Index into [images] whose menu is open — at most one at a time. */
    var menuFor: Int? by remember { mutableStateOf(null) }
    // The tile size depends only on the image count, so every tile in the grid has the same width
    // and height, in dp.
    val (w, h) = ImageGrid.tileSize(images.size)
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.End) {
        // Row and tile layout comes from ImageGrid; this loop only renders what it returns.
        for (rowTiles in ImageGrid.rows(images.size)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (tile in rowTiles) {
                // ImageGrid.rows must only yield indices below images.size, or this lookup throws.
                val image = images[tile.index]
                // The tile's label, read out by screen readers.
                val position = tile.label
                // Decoded once per image; null if the bytes are not a decodable image.
                val thumb = remember(image.id, image.thumbnail.size) { BitmapFactory.decodeByteArray(image.thumbnail, 0, image.thumbnail.size)?.asImageBitmap() }
                // Long-press opens the context menu, only when there are actions to offer.
                val onLongClick: (() -> Unit)? = when {
                    // menuFor holds a single index, so opening this tile's menu closes any other
                    // tile's menu. With no actions, onLongClick stays null and a long-press does
                    // nothing.
                    actions.any -> { { menuFor = tile.index } }
                    else -> null
                }
                Box(
                    Modifier
                        .size(w.dp, h.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(GaldatorColors.secondaryBackground)
                        .combinedClickable(
                            onLongClick = onLongClick,
                            hapticFeedbackEnabled = actions.haptics,
                            onClick = { onOpen(tile.index) },
                        )
                        .semantics(mergeDescendants = false) { contentDescription = position }
                        // Tag for UI tests.
                        .testTag("chat.image"),
                    contentAlignment = Alignment.Center,
                ) {
                    // Only the tile whose index is in menuFor shows its menu.
                    val menuHere = menuFor == tile.index
                    // Remembered once per tile, so ImageContextMenu gets the same lambda on every
                    // recomposition. It clears menuFor outright, which closes whichever menu is
                    // open.
                    val dismiss = remember { { menuFor = null } }
                    // Every tile composes the menu; only the tile whose index equals menuFor
                    // passes true.
                    ImageContextMenu(menuHere, dismiss, image, actions)
                    // If decoding failed, the tile shows only its secondary background, with no
                    // image.
                    if (thumb != null) Image(thumb, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    // Optional text over the thumbnail, on a dark scrim.
                    tile.overlay?.let { sun ->
                        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)), contentAlignment = Alignment.Center) {
                            Text(sun, color = Color.White, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold, fontSize = 17.sp))
                        }
                    }
                }
            }
        }
        }
    }
}
