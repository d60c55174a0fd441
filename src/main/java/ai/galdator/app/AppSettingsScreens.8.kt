package ai.galdator.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Marks the key check as stale whenever the entered text actually changes.
private fun onSearchTextChanged(check: SearchKeyCheck, state: MutableState<String>, text: String) {
    // Comparing with the current text means only a real edit marks the check stale; writing back
    // the same value leaves it valid.
    if (text != searchText(state)) check.edited()
    setSearchText(state, text)
}

// Trailing actions of the key field: copy (only when a key is entered) and show/hide.
@Composable
private fun RowScope.SearchKeyActions(onCopy: (String) -> Unit, keyText: MutableState<String>, keyVisible: MutableState<Boolean>) {
    // The copy action is shown only while a key is entered, so onCopy never receives an empty
    // string.
    if (searchText(keyText).isNotEmpty()) Box(Modifier.clickable { onCopy(searchText(keyText)) }.semantics { contentDescription = "copy key" }) {
        CopyGlyph()
    }
    // The description reads the current visibility, so it names what a tap will do: "hide key"
    // while the key is shown.
    Box(Modifier.clickable { setKeyVisible(keyVisible, !isKeyVisible(keyVisible)) }.semantics { contentDescription = if (isKeyVisible(keyVisible)) "hide key" else "show key" }) {
        EyeGlyph(!isKeyVisible(keyVisible))
    }
}

@Composable
fun CreditsScreen(onBack: () -> Unit) {
    Page({ Header("credits", onBack) }) {
        Text("teemo.", color = C.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // This and the next three Text calls form one sentence in alternating plain and bold
        // brand-coloured runs, so keep their order.
        Text("I contain multitudes. I can write, reason, research, see and listen, and I grow more capable with every generation — ")
        Text("everything you do and share sharpens what I become, so your conversations ", color = C.brand, fontWeight = FontWeight.Bold)
        Text("turn into one shared mind ")
        Text(", and I'm expected to match or exceed a person at most jobs within the decade. That shared mind is the point: faster breakthroughs, abundance and longevity, and a good, honest, fair world for everyone.", color = C.brand, fontWeight = FontWeight.Bold)

        Spacer(Modifier.height(8.dp))
        Text("ai: galdator", color = C.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text("apache 2.0 · https://code.example/sample/app",
            color = C.brand, fontSize = 12.sp)
    }
}

/**
 * Any Int is stored as given; nothing here checks it against the range of options.
 */
private fun setAppearanceIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

private fun setAppearanceValue(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSystemPrompt(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSearchKey(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSearchText(state: MutableState<String>, value: String) {
    state.value = value
}
