package ai.galdator.app

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

// The appearance settings screen, which lets the user pick a tint colour or a font size,
// or shows the appearance page.
@Composable
fun AppearanceSettingsScreen(settings: AppSettings, onBack: () -> Unit) {
    // Changing AppSettings alone does not trigger recomposition, so each option setter also
    // increments this counter.
    val revisionState = remember { mutableIntStateOf(0) }
    var revision by revisionState
    // Read so the screen recomposes whenever a setting is changed.
    revision
    // Null shows the appearance page itself; "size" or "color" opens that option page, and any
    // other value also falls back to the appearance page.
    val selectedState = remember { mutableStateOf<String?>(null) }
    var selectedOption by selectedState
    // Back closes an open option page; on the appearance page itself this handler is disabled.
    BackHandler(enabled = selectedOption != null) { selectedOption = null }
    when (selectedOption) {
        "size" -> OptionPage("size", AppFontSize.entries,
            settings.appFontSize, { it.name.lowercase() },
            remember(settings) { { v: AppFontSize -> settings.appFontSize = v; revision++ } },
            { selectedOption = null })
        "color" -> OptionPage("color", AppTintColor.entries.sortedBy { it.name },
            settings.appTintColor, { it.name.lowercase() },
            remember(settings) { { v: AppTintColor -> settings.appTintColor = v; revision++ } },
            { selectedOption = null },
            extra = { _: AppTintColor -> })
        else -> Page(content = { Header("appearance", onBack) }) {
            // Passes the state holders rather than their current values.
            appearanceBody(selectedState, settings, revisionState, this)
        }
    }
}
