package ai.galdator.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

@Composable
fun UserBubble(text: String, modifier: Modifier = Modifier, onRetry: (() -> Unit)? = null, onCopy: ((String) -> Unit)? = null,
               images: List<ChatImage> = emptyList(), onOpenImage: (Int) -> Unit = {}, imageActions: ImageActions = ImageActions()) {
  var showCopy by remember { mutableStateOf(false) }
  // The 8dp bottom space is added only when a retry action exists. The 48dp start inset keeps user
  // bubbles off the left edge.
  Column(modifier.fillMaxWidth()
      .padding(start = 48.dp, bottom = if (onRetry != null) 8.dp else 0.dp),
    horizontalAlignment = Alignment.End) {
    if (images.isNotEmpty()) {
      // With no text below the thumbnails, the gap under them drops to zero.
      ImageThumbRow(images, onOpenImage, Modifier.padding(bottom = if (text.isEmpty()) 0.dp else 6.dp), imageActions)
    }
    // With empty text, neither the bubble, the copy menu nor the retry button is shown; only the
    // images remain.
    if (text.isNotEmpty()) Box {
      // Long-press opens the copy menu; a plain tap does nothing.
      Text(text,
        Modifier
          .clip(RoundedCornerShape(24.dp))
          .background(GaldatorColors.secondaryBackground)
          .combinedClickable(onClick = { }, onLongClick = { onCopy?.let { showCopy = true } })
          .padding(horizontal = 16.dp, vertical = 12.dp),
        color = GaldatorColors.label, style = MaterialTheme.typography.bodyLarge)
      // The menu can only open when onCopy is non-null, because the long-press leaves showCopy
      // false otherwise. Dismissing resets it.
      CopyContextMenu(showCopy, { showCopy = false }) { onCopy?.invoke(text) }
      AppearFade(onRetry, "chat.retryFade", Modifier.align(Alignment.BottomEnd)) {
        // The click handler here is the `it` that AppearFade passes to this block.
        Surface(onClick = it, shape = CircleShape, color = GaldatorColors.systemGray4,
          contentColor = GaldatorColors.systemRed,
          border = BorderStroke(0.5.dp, GaldatorColors.systemRed), modifier = Modifier.padding(horizontal = 1.dp))
        { Icon(Icons.Default.Refresh, null, Modifier.padding(1.dp).size(14.dp)) }
      }
    }
  }
}
