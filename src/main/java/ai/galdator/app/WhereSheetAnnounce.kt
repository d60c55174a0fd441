package ai.galdator.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** After a short pause, sets the announced words, holds them for a while, then reports that the announcement is done. */
internal suspend fun whereSheetAnnounce(words: String, onAnnounced: () -> Unit, said: MutableState<String>) {
    // About 1.9 s in all: the words appear after 400 ms and are held for 1,500 ms.
    delay(400)
    said.value = words
    delay(1_500)
    // Skipped if the coroutine is cancelled during either delay.
    onAnnounced()
}
