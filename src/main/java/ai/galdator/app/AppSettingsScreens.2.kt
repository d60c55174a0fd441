package ai.galdator.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// A label + on/off switch in its own inset group.
@Composable
private fun ToggleRow(label: String, on: Boolean, onSet: (Boolean) -> Unit, enabled: Boolean = true) {
    InsetGroup {
        // A lone row in its own group has no row below it, so its divider is turned off.
        ToggleInsetRow(label, on, onSet, enabled = enabled, showDivider = false)
    }
}

// Shared page wrapper around GroupedPage: optional header and top inset.
@Composable
private fun Page(
    header: (@Composable () -> Unit)? = null,
    topInset: Dp = 35.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Page supplies the 35.dp default; GroupedPage gets every argument unchanged.
    GroupedPage(
        header = header,
        topInset = topInset,
        content = content,
    )
}

@Composable
private fun Gap() {
    // This stands in for a Section label's spacing before the credits group, which has no heading.
    Spacer(Modifier.height(8.dp))
}

// The settings root: each category is a navigation row inside a grouped page.
@Composable
fun SettingsRootScreen(
    managedCount: Int,
    developerMode: Boolean,
    onSetDeveloperMode: (Boolean) -> Unit,
    onOpenAppearance: () -> Unit,
    onOpenChats: () -> Unit,
    onOpenSearch: () -> Unit,
    onOpenPlaces: () -> Unit,
    onOpenCredits: () -> Unit,
    onBack: () -> Unit,
) {
    // The default 35.dp top inset is replaced with LABEL_FIRST_INSET because this page opens with
    // a Section label, not a group.
    Page(header = { NavBar("settings", trailing = { CircleButton(Icons.Filled.Close, "close settings", onBack) }) }, topInset = LABEL_FIRST_INSET, content = {
        Section("you")
        InsetGroup(contentHorizontal = 52.dp) {
            NavItem("appearance", trailing = { Icon(Icons.Filled.Face, contentDescription = null) }, onClick = onOpenAppearance)
            NavItem("chats", trailing = { Icon(Icons.Filled.Email, contentDescription = null) }, onClick = onOpenChats)
            NavItem("search", showChevron = false, leadingIcon = Icons.Filled.Search, onClick = onOpenSearch)
        }
        // Places and keys: host management, separate from the per-chat model choice.
        Section("places & keys")
        InsetGroup(contentHorizontal = 52.dp) {
            // The summary text comes from managedCount on each recomposition, so it follows the
            // caller's count.
            NavItem(
                "places & keys",
                value = placesSummary(managedCount),
                showChevron = false,
                trailing = { Icon(Icons.Filled.Place, contentDescription = null) },
                onClick = onOpenPlaces,
            )
        }
        Footer("manage hosts and keys here. to switch model mid-chat, tap the model chip in the message box.")

        Section("app")
        InsetGroup(contentHorizontal = 52.dp) {
            // Toggling only calls onSetDeveloperMode; the switch shows the caller's value until
            // the caller passes a new one.
            ToggleInsetRow(
                "developer mode",
                developerMode,
                onSetDeveloperMode,
                leading = { Icon(Icons.Filled.Build, contentDescription = null) },
                accent = GaldatorColors.verified,
            )
        }

        Gap()
        Group {
            NavItem("credits", showChevron = false, onClick = onOpenCredits)
        }
    })
}
