package ai.galdator.app

import ai.galdator.inference.BraveWebSearchTool
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
private fun ColumnScope.searchSettingsScreen(
    onEnabledChange: (Boolean) -> Unit,
    builtIn: Boolean,
    savedKey: String?,
    checkKey: suspend (String?) -> BraveWebSearchTool.KeyCheckResult,
    enabled: Boolean,
    validate: (String) -> String?,
    onEyeToggle: (Boolean) -> Unit,
) {
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    // Seeded from savedKey only on first composition; a later change to savedKey does not
    // overwrite what the user has typed.
    val draftState = remember { mutableStateOf(savedKey ?: "") }
    val draft by draftState
    val visibleState = remember { mutableStateOf(false) }
    val visible by visibleState
    // The remembered check outlives recompositions, so it reads the
    // current callback through this
    val seed by rememberUpdatedState(onEnabledChange)
    // Built once per screen. Its second callback turns search on through the latest
    // onEnabledChange; when it fires is up to SearchKeyCheck.
    val check = remember { SearchKeyCheck({ checkKey(it) }) { seed(true) } }
    val checking = check.checking
    val result = check.result
    var formError by remember { mutableStateOf<String?>(null) }
    // Whether a key was saved when the screen opened; decided once.
    val isSetUp = remember { !savedKey.isNullOrEmpty() }
    // Here the search provider is built in, so no key form is shown.
    if (builtIn) {
        Group { Text("brave answers searches the web itself. switch to another place to set up search for it.") }
        Footer("brave answers searches the web itself. switch to another place to set up search for it.")
    } else {
        if (!isSetUp) {
            // Without a saved key, lead with where to get one.
            Text(
                "the model looks things up on its own initiative",
                color = GaldatorColors.label,
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.SemiBold),
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 4.dp),
            )
            Text(
                "when it needs more information, it calls brave's llm context api and receives the extracted page content — not just links. nothing is fetched unless the model decides it needs it.",
                color = GaldatorColors.secondaryLabel,
                style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp),
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 8.dp),
            )
            Group {
                InsetRow(
                    label = "brave.com/search/api",
                    secondary = "get a key · account and a card · a few minutes",
                    onClick = remember(uriHandler) { { uriHandler.openUri("https://brave.com/search/api/") } },
                    accent = GaldatorColors.tint,
                    labelWeight = FontWeight.SemiBold,
                    trailing = { Text("↗", color = GaldatorColors.tint) },
                )
            }
            Footer("$5 of free credit a month — about 1,000 searches. billed per search after that.")
        }
        val keyHeader = if (isSetUp) "brave api key" else "already have a key?"
        SectionLabel(keyHeader, style = MaterialTheme.typography.titleMedium)
        Group {
            // The switch appears only once a key has been saved and the field is not empty.
            if (draft.isNotEmpty() && savedKey != null) ToggleInsetRow(
                label = "enabled",
                checked = enabled,
                onCheckedChange = onEnabledChange,
                leading = { Text("brave", color = GaldatorColors.secondaryLabel) },
            )
            // Reading draft inside the lambda goes through the state, so a remembered commit still
            // sees the current text.
            val commit = remember(validate, scope, check) {
                {
                    // A local validation error stops the network check; only a null error lets the
                    // key go to brave.
                    formError = validate(draft)
                    if (formError == null) {
                        // Copy the text before launching, so the check runs against the key as it
                        // was at submit time even if the field is edited while it runs.
                        val key = draft
                        scope.launch { check.run(key) }
                    }
                }
            }
            InsetField(
                value = draft,
                onValueChange = remember(check) { { text: String -> onKeyEdited(check, draftState, text) } },
                placeholder = "api key",
                monospace = !visible,
                masked = !visible,
                trailing = { keyFieldTrailing(onEyeToggle, draftState, visibleState, this) },
                onSubmit = { commit() },
                sensitive = true,
            )
        }
        formError?.let { GroupFooter(it, tone = GaldatorColors.red) }
        // The key's verdict, under the field that earned it.
        if (checking) Footer("checking with brave…")
        else if (result != null) {
            val tone = when (keyCheckTone(result.kind)) {
                KeyCheckTone.GOOD -> GaldatorColors.verified
                KeyCheckTone.BAD -> GaldatorColors.red
                KeyCheckTone.NEUTRAL -> GaldatorColors.secondaryLabel
            }
            GroupFooter("${keyCheckGlyph(result.kind)} ${KeyCheckCopy.message(result)}", tone = tone)
        }
        Footer("stored in the keystore on this device — not synced, so a new phone means doing this again. brave sees the search terms, never your conversation.")
    }
}
