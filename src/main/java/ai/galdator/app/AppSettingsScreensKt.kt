package ai.galdator.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

// This file holds a middle slice of the AppSettingsScreens top-level functions: the chats settings
// content, with its haptics toggle, import row, delete-all row and confirmation dialog, and the
// system prompt screen, with its header, body and reset row. Their helpers sit beside them.
// Used here, declared in other parts:
//   @Composable fun Header(s: String, function: () -> Unit)
//   @Composable fun Footer(s: String)
//   @Composable fun NavRow(s: String, s1: String, function: () -> Unit)
//   @Composable fun Group(content: @Composable () -> Unit)
//   @Composable fun ToggleRow(s: String, z: Boolean, function: (Boolean) -> Unit, z1: Boolean)
//   @Composable fun Page(header: @Composable () -> Unit, f: Float, content: @Composable ColumnScope.() -> Unit)
//   @Composable fun Gap()
//   @Composable fun systemPromptGroupContent(settings: AppSettings, state: MutableState<String>)
//   fun resetSystemPrompt(settings: AppSettings, state: MutableState<String>)
@Composable
internal fun ColumnScope.chatsSettingsContent(
    settings: AppSettings,
    onSystemPrompt: () -> Unit,
    onImport: () -> Unit,
    onDeleteAll: () -> Unit,
) {
    // Seeded from settings only on first composition. A later change to settings.shouldPlayHaptics
    // made elsewhere does not reach this toggle while it stays composed.
    var haptics by remember { mutableStateOf(settings.shouldPlayHaptics) }
    var confirmDelete by remember { mutableStateOf(false) }
    NavRow("system prompt", SystemPromptCopy.rowValue(settings.systemPrompt), onSystemPrompt)
    Gap()
    // Both are written: the local state redraws the toggle, and the settings field holds the
    // choice.
    ToggleRow("haptics", haptics, { on -> haptics = on; settings.shouldPlayHaptics = on })
    Gap()
    Group {
        InsetRow(
            "import from near.ai",
            modifier = Modifier.testTag("chats.import"),
            onClick = onImport,
            chevron = true,
        )
    }
    Footer("from near.ai private chat. it stays on this phone.")
    Gap()
    Group {
        // This only opens the confirmation dialog. Nothing is deleted here.
        InsetRow("delete all chats", color = GaldatorColors.red, onClick = { confirmDelete = true })
    }
    if (confirmDelete) {
        // Every exit clears confirmDelete. Confirm clears it before onDeleteAll runs.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("delete all chats?") },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; onDeleteAll() }) { Text("delete") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text("cancel") }
            },
        )
    }
}

@Composable
fun SystemPromptScreen(settings: AppSettings, onBack: () -> Unit) {
    Page({ Header("system prompt", onBack) }) {
        // The draft starts from the saved prompt once. The group content and the reset row share
        // it.
        val draft = remember { mutableStateOf(settings.systemPrompt) }
        Group { systemPromptGroupContent(settings, draft) }
        Footer("{{date}} is replaced with today's date. The current time is added to each message you send.")
        Gap()
        // Recomputed from the draft on each composition, so the reset row follows edits. When
        // false, the row is greyed and gets no click handler.
        val canReset = SystemPromptCopy.canReset(draft.value)
        Group {
            InsetRow(
                "reset to default",
                color = if (canReset) GaldatorColors.tint else GaldatorColors.secondaryLabel,
                onClick = if (canReset) ({ resetSystemPrompt(settings, draft) }) else null,
            )
        }
    }
}
