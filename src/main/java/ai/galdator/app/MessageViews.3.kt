package ai.galdator.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.unit.dp

private fun readShown(state: MutableState<StreamReveal.Shown>): StreamReveal.Shown = state.value

private fun readExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun writeExpanded(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

// Passes s to the handler, or the fallback when s is null.
private fun invokeWithFallback(function: (String) -> Unit, s: String?, fallback: String) {
    // Only null takes the fallback; an empty string is passed through unchanged.
    function(s ?: fallback)
}

// Same, but reports the event as handled by returning true.
private fun invokeWithFallbackTrue(function: (String) -> Unit, s: String?, fallback: String): Boolean {
    function(s ?: fallback)
    return true
}

private fun toggle(explicitId: String, expandedState: MutableState<Boolean>) {
    val next = !expandedState.value
    expandedState.value = next
    DisclosureState.setExpanded(explicitId, !expandedState.value)
}

/**
 * Wraps content in a [SelectionContainer] so its text can be selected.
 *
 * When [longPressSelects] is false, the long-press timeout is raised to one hour so a long press
 * does not start a selection.
 */
@Composable
private fun ReplySelection(longPressSelects: Boolean, content: @Composable () -> Unit) {
    val base = LocalViewConfiguration.current
    // Keyed on base and the flag so the wrapper is rebuilt only when one of them changes. A new
    // object on every recomposition would give the provided local a new value each time.
    val vc = remember(base, longPressSelects) {
        // Delegation keeps every other ViewConfiguration value from base; only the long-press
        // timeout differs.
        if (longPressSelects) base else object : ViewConfiguration by base {
            override val longPressTimeoutMillis: Long = 3_600_000L
        }
    }
    CompositionLocalProvider(LocalViewConfiguration provides vc) {
        SelectionContainer { content() }
    }
}

private fun readFlagA(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagA(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun readFlagB(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagB(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

@Composable
private fun Chevron(down: Boolean, color: Color) {
    Canvas(Modifier.size(12.dp)) {
        val w = size.width
        val h = size.height
        // The stroke width is set in dp so it scales with screen density. At density 2 it is 3.6px
        // on a 24px canvas.
        val sw = 1.8f.dp.toPx()
        if (down) {
            // The two strokes meet at (0.5w, 0.68h), so the tip points down. At w = h = 24px that
            // point is (12, 16.32).
            drawLine(color, Offset(w * 0.20f, h * 0.38f), Offset(w * 0.50f, h * 0.68f), sw, cap = StrokeCap.Round)
            drawLine(color, Offset(w * 0.50f, h * 0.68f), Offset(w * 0.80f, h * 0.38f), sw, cap = StrokeCap.Round)
        } else {
            // The two strokes meet at (0.68w, 0.5h), so the tip points right.
            drawLine(color, Offset(w * 0.38f, h * 0.20f), Offset(w * 0.68f, h * 0.50f), sw, cap = StrokeCap.Round)
            drawLine(color, Offset(w * 0.68f, h * 0.50f), Offset(w * 0.38f, h * 0.80f), sw, cap = StrokeCap.Round)
        }
    }
}
