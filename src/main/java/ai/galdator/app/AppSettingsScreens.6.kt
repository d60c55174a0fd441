package ai.galdator.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Every option gets a row, and the check mark goes on each item equal to selected, so duplicate
 * equal items would all show it.
 */
@Composable
private fun <T> OptionPage(
  title: String,
  options: List<T>,
  selected: T,
  text: (T) -> String,
  onPick: (T) -> Unit,
  onBack: () -> Unit,
  swatch: (@Composable (T) -> Color)? = null,
) {
  Page(
    header = { Header(title, onBack) },
  ) {
    // Rows are at least 52dp when a colour dot is drawn, otherwise 16dp.
    InsetGroup(
      modifier = Modifier.padding(top = 8.dp),
      minHeight = if (swatch != null) 52.dp else 16.dp,
    ) {
      // Each click handler is remembered and rebuilt only when onPick or the item changes.
      options.forEach { item ->
        InsetRow(
          title = text(item),
          onClick = remember(onPick, item) { { onPick(item) } },
          // Optional colour dot shown before the option's title.
          leading =
            swatch?.let {
              {
                // The swatch is called per item to colour a 20dp circle.
                Box(Modifier.size(20.dp).clip(CircleShape).background(it(item)))
              }
            },
          trailing = {
            if (item == selected) SelectedCheck()
          },
        )
      }
    }
  }
}

@Composable
fun ChatsSettingsScreen(
  settings: AppSettings,
  onDeleteAllChats: () -> Unit,
  onBack: () -> Unit,
  onImport: () -> Unit = {},
  onOpenSystemPrompt: () -> Unit = {},
) {
  Page(header = { Header("chats", onBack) }) {
    chatsSettingsContent(settings, onImport, onOpenSystemPrompt, onDeleteAllChats)
  }
}
