package ai.galdator.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable lambdas hoisted out of [ThreadsScreen] so the same instances are
 * reused on every recomposition.
 */
@Suppress("ObjectPropertyName")
internal object ComposableSingletonsThreadsScreen {
  /** Title of the delete-chat confirmation dialog. */
  internal val deleteChatTitle: @Composable () -> Unit = { Text("delete this chat?") }

  /** Message of the delete-chat confirmation dialog. */
  internal val deleteChatMessage: @Composable () -> Unit =
    { Text("this conversation is removed from this device. it cannot be undone.") }

  /** Button label "delete" in red. */
  internal val deleteRedLabel: @Composable RowScope.() -> Unit =
    { Text("delete", color = GaldatorColors.red) }

  /** Button label "cancel". */
  internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("cancel") }
}
