package ai.galdator.app

import ai.galdator.providers.WhereLocality
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Stores the new filter set, then passes it on to the caller's handler.
private fun <T> whereSheetFilterChanged(
    onChange: (Set<T>) -> Unit, state: MutableState<Set<T>>, value: Set<T>
) {
    // Runs before onChange, so the handler is called only after the state update returns; if that
    // update throws, onChange is never called.
    setWhereSheetFilters(state, value)
    onChange(value)
}

/**
 * Reads state.value on each call rather than keeping a copy; when called inside a composable, that
 * scope recomposes whenever the text changes.
 */
private fun whereSheetSelectedText(state: MutableState<String>): String = state.value

// Where-sheet header: a locality glyph above a centered title and description.
@Composable
private fun whereSheetContent(title: String, danger: String, state: MutableState<WhereLocality>) {
    Column(
        Modifier.fillMaxWidth().padding(start = 24.dp, top = 20.dp, end = 24.dp, bottom = 46.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Falls back to the phone glyph when no locality is set.
        Box(Modifier.padding(bottom = 4.dp), contentAlignment = Alignment.TopStart) {
            LocalityGlyph(
                whereSheetLocality(state) ?: WhereLocality.PHONE,
                color = GaldatorColors.secondaryLabel, size = 60.dp,
            )
        }
        Text(title, style = MaterialTheme.typography.headlineMedium, textAlign = TextAlign.Center)
        // Keeps bodyMedium's other styling but fixes size and line height at 15sp and 20sp.
        Text(
            danger, color = GaldatorColors.secondaryLabel,
            style = MaterialTheme.typography.bodyMedium.copy(fontSize = 15.sp, lineHeight = 20.sp),
            textAlign = TextAlign.Center,
        )
    }
}
