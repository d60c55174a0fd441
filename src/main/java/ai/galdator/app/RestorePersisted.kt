/*
 * Restores the view model from the persisted messages; a null value does nothing.
 */
package ai.galdator.app

import ai.galdator.chat.MessageEntity
import androidx.compose.runtime.State

internal fun restorePersisted(
    vm: ChatViewModel,
    persisted: State<List<MessageEntity>?>,
) {
    persisted.value?.let { vm.restore(it) }
}
