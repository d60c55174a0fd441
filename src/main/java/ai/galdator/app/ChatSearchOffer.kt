/*
 * Composable function object that shows a web search offer for a query, sending dismissal and
 * accepted search keys to the view model.
 */
package ai.galdator.app

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ChatSearchOffer(private val vm: ChatViewModel) {
    @Composable operator fun invoke(query: String) {
        // The offer always gets 8 dp of top padding.
        WebSearchOffer(query = query, onDismiss = vm::dismissOffer, onKeyAccepted = vm::acceptSearchKey, modifier = Modifier.padding(top = 8.dp))
    }
}
