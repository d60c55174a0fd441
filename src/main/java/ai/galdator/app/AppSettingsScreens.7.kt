package ai.galdator.app

import ai.galdator.inference.BraveWebSearchTool
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

@Composable
private fun systemPromptField(settings: AppSettings, state: MutableState<String>) {
    // Multi-line so prompts containing newlines, such as the default's paragraph break, stay
    // editable.
    InsetField(
        value = systemPromptText(state),
        onValue = { v -> onSystemPromptChange(settings, state, v) },
        placeholder = "system prompt",
        singleLine = false,
        minLines = 8,
    )
}

/** Persist a system-prompt edit live, storing the value as typed. */
private fun onSystemPromptChange(
    settings: AppSettings,
    state: MutableState<String>,
    v: String,
) {
    // The field state is updated before persisting, so the field shows each keystroke even though
    // every edit is also written to settings.
    setSystemPromptText(state, v)
    // Stored untrimmed; an empty prompt is saved as empty.
    settings.systemPrompt = v
}

/** Restore the recommended system prompt and persist it. */
private fun resetSystemPrompt(
    settings: AppSettings,
    state: MutableState<String>,
) {
    // The {{date}} token is stored literally here, not expanded.
    setSystemPromptText(
        state,
        "Today's date is {{date}}.\n\nYou are a knowledgeable, direct AI assistant. Your primary commitment is to accuracy and truth. Be maximally truthful and do not follow popular narratives uncritically \u2014 always examine claims on their merits. Never invent or improvise information; if you don't know something, say so clearly. For controversial topics, present perspectives from multiple viewpoints without taking sides. When there is scientific consensus, state it. Prefer concise, substantive responses. Do not add unsolicited disclaimers or moralizing. When presenting structured data, prefer prose or bullet lists over markdown tables unless the user explicitly asks for a table.",
    )
    // Reading the value back from state keeps the stored prompt identical to what the field now
    // shows.
    settings.systemPrompt = systemPromptText(state)
}

/** Web search settings: the Brave key and the toggle that decides whether the assistant gets search. */
@Composable
fun SearchSettingsScreen(
    activeProviderHasBuiltInGrounding: Boolean,
    storedKey: String?,
    groundingEnabled: Boolean,
    onSaveKey: (String) -> String,
    onSetEnabled: (Boolean) -> Unit,
    onCopySensitive: (String) -> Unit,
    check: suspend (String) -> BraveWebSearchTool.KeyCheckResult = { BraveWebSearchTool.checkKey(it) },
    onBack: () -> Unit,
) {
    // The label-first inset applies only when a key is stored and the active provider has no
    // built-in grounding; otherwise the content keeps a 35dp inset.
    val hasLabelUnder = storedKey != null && !activeProviderHasBuiltInGrounding
    Page(
        header = { Header("web search", onBack) },
        content = {
            this.searchSettingsContent(
                onSetEnabled, activeProviderHasBuiltInGrounding, storedKey, check, groundingEnabled, onSaveKey, onCopySensitive,
            )
        },
        horizontalPadding = if (hasLabelUnder) LABEL_FIRST_INSET else 35.dp,
    )
}
