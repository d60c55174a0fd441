/*
 * Clears focus while a sheet is open; otherwise it increments the focus epoch by one, so 3 becomes
 * 4.
 */
package ai.galdator.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

internal fun resetFocus(
    sheetOpen: Boolean,
    focusManager: FocusManager,
    focusEpoch: MutableState<Int>,
) {
    if (sheetOpen) {
        focusManager.clearFocus()
    } else {
        focusEpoch.value = focusEpoch.value + 1
    }
}
