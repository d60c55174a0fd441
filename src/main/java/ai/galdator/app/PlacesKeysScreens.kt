/*
 * Builds the Compose screens for managing saved setups under places & keys, plus the string
 * helpers that fill in their rows. The hub screen shows two rows, a machine count and a
 * caller-supplied cloud badge, and hands navigation back through callbacks. PlacesManageScreen
 * serves both home machines and cloud keys, choosing all its wording from the locality. The
 * cloud-key picker lists presets and always offers a custom endpoint. All adding, editing,
 * deleting and navigating goes back to the caller by provider id or preset name; the screens keep
 * only menu and dialog state.
 */
package ai.galdator.app

import ai.galdator.providers.LocalServerKind
import ai.galdator.providers.Provider
import ai.galdator.providers.WhereLocality
import ai.galdator.providers.WhereProviderPresentation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.net.URI

// Slot contents held as constants so their lambda references stay stable.
private val homeLocalityGlyph: @Composable () -> Unit = {
    LocalityGlyph(WhereLocality.HOME, color = GaldatorColors.tint)
}
private val keyGlyph: @Composable () -> Unit = { KeyGlyph() }
private val addIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Add, null, Modifier.size(20.dp),
        tint = GaldatorColors.tint)
}
private val editText: @Composable RowScope.() -> Unit = {
    Text("edit", color = GaldatorColors.secondaryLabel,
        style = MaterialTheme.typography.bodyMedium)
}
private val deleteText: @Composable () -> Unit = {
    Text("delete", color = GaldatorColors.red)
}
private val keepButtonText: @Composable RowScope.() -> Unit = { Text("keep") }

private val homeLocalityGlyphAlt: @Composable () -> Unit = {
    LocalityGlyph(WhereLocality.HOME, color = GaldatorColors.tint)
}
private val cloudLocalityGlyph: @Composable () -> Unit = {
    LocalityGlyph(WhereLocality.CLOUD, color = GaldatorColors.tint)
}
private val deleteButtonText: @Composable RowScope.() -> Unit = { Text("delete", color = GaldatorColors.red) }
private val e2eeTag: @Composable RowScope.() -> Unit = { E2EETag() }

// The grouped management screens of `places & keys`: the hub, the two
// machines/keys lists, and the key-provider picker.

/** Collapsed row title: the connection's identity name. */
fun placeManageTitle(provider: Provider): String =
    WhereProviderPresentation.canonicalName(provider)

/**
 * Collapsed row subtitle. Phone setups show their place caption; home
 * machines join the stored runner kind, the model count and the key state;
 * cloud keys join the API host, the model count and the key state.
 */
fun placeManageSubtitle(
    provider: Provider,
    storedKind: LocalServerKind?,
    hasKey: Boolean,
): String {
    // Pluralises by count: 0 gives "no models", 1 gives "1 model", 3 gives "3 models".
    val models = when (provider.equipped.size) {
        0 -> "no models"
        1 -> "1 model"
        else -> "${provider.equipped.size} models"
    }
    // Null when the setup needs no key, so listOfNotNull below drops the key segment entirely
    // instead of showing an empty piece.
    val keyState = if (provider.requiresAPIKey) {
        if (hasKey) "key set" else "needs key"
    } else {
        null
    }
    // Phone setups ignore the model count, key state and stored kind and return only the place
    // caption.
    return when (WhereLocality.of(provider)) {
        WhereLocality.PHONE -> WhereProviderPresentation.placeCaption(provider)
        WhereLocality.HOME -> {
            // A null stored kind leaves out the runner segment, so the subtitle starts with the
            // model count.
            val kind = when (storedKind) {
                LocalServerKind.OLLAMA -> "ollama"
                LocalServerKind.LM_STUDIO -> "lm studio"
                LocalServerKind.UNKNOWN -> "openai-compatible"
                null -> null
            }
            // Example: LM_STUDIO, two equipped models and no key required gives "lm studio · 2
            // models"; UNKNOWN, no models and a missing key gives "openai-compatible · no models ·
            // needs key".
            listOfNotNull(kind, models, keyState).joinToString(" · ")
        }
        WhereLocality.CLOUD -> {
            // A URL that fails to parse becomes null through runCatching, and so does a URL with
            // no host part; either way the host segment is dropped rather than the subtitle
            // failing. Hosts are lowercased so mixed-case URLs read the same.
            val host = provider.openAIBaseUrl?.let {
                runCatching { URI(it).host }.getOrNull()?.lowercase()
            }
            // Example: a null base URL, 5 models and a stored key gives "5 models · key set".
            listOfNotNull(host, models, keyState).joinToString(" · ")
        }
    }
}

/** `home machines` badge: the box count, or "none" when empty. */
fun placeCountBadge(n: Int): String = if (n == 0) "none" else "$n"

/** Delete dialog body: mentions the api key when the setup has one. */
fun deleteMessage(provider: Provider): String =
    if (provider.requiresAPIKey) {
        "this removes the setup and its api key. you'll have to paste the key again to use it."
    } else {
        "this removes the setup. you can add it again later."
    }

/**
 * Shared frame for every screen here: a nav bar with a back button calling onBack above a grouped
 * column. The default 35 dp top inset is overridden only by PlacesManageScreen, which starts with
 * a section label.
 */
@Composable
private fun Page(
    title: String,
    onBack: () -> Unit,
    topInset: Dp = 35.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    GroupedPage(
        titleBar = {
            NavBar(title = title, leading = { BackButton(onBack) })
        },
        topInset = topInset,
        content = content,
    )
}

/**
 * Hub entry: machineCount goes through placeCountBadge, so 0 shows "none", while cloudBadge is
 * shown exactly as the caller builds it.
 */
@Composable
fun PlacesKeysHubScreen(
    machineCount: Int,
    cloudBadge: String,
    onOpenMachines: () -> Unit,
    onOpenCloud: () -> Unit,
    onBack: () -> Unit,
) {
    Page(title = "places & keys", onBack = onBack) {
        InsetGroup(inset = 52.dp, modifier = Modifier.padding(top = 8.dp)) {
            InsetRow(
                title = "home machines",
                onClick = onOpenMachines,
                leading = { LocalityGlyph(WhereLocality.HOME) },
                trailing = {
                    Text(
                        placeCountBadge(machineCount),
                        style = MaterialTheme.typography.bodyLarge,
                        color = GaldatorColors.secondaryLabel,
                    )
                },
                chevron = true,
            )
            // The cloud badge takes the remaining row width via weight and wideTrailing, stays on
            // one end-aligned line and ends with an ellipsis when long.
            InsetRow(
                title = "cloud keys",
                onClick = onOpenCloud,
                leading = { LocalityGlyph(WhereLocality.CLOUD) },
                trailing = {
                    Text(
                        cloudBadge,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyLarge,
                        color = GaldatorColors.secondaryLabel,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        textAlign = TextAlign.End,
                    )
                },
                chevron = true,
                wideTrailing = true,
            )
        }
        Footer("to switch model mid-chat, tap the model chip in the message box — not here.")
    }
}

/**
 * One screen for both localities: isHome picks the title, section label, empty text, footer and
 * add-row wording. The subtitle callback may return null to leave a row without a subtitle; titles
 * and subtitles are lowercased for display.
 */
@Composable
fun PlacesManageScreen(
    locality: WhereLocality,
    providers: List<Provider>,
    subtitle: (Provider) -> String?,
    onAdd: () -> Unit,
    onEdit: (String) -> Unit,
    onDelete: (String) -> Unit,
    onBack: () -> Unit,
) {
    val isHome = locality == WhereLocality.HOME
    // The provider awaiting delete confirmation; non-null shows the dialog below. Swipe and the
    // long-press menu both set it, so neither deletes without confirmation.
    var rowToDelete by remember { mutableStateOf<Provider?>(null) }

    Page(
        title = if (isHome) "home machines" else "cloud keys",
        onBack = onBack,
        topInset = LABEL_FIRST_INSET,
    ) {
        SectionLabel(if (isHome) "computers" else "saved")
        InsetGroup(inset = 52.dp) {
            // The placeholder row appears only for an empty list; the forEach after it then draws
            // nothing.
            if (providers.isEmpty()) {
                InsetRow(
                    title = if (isHome) "no computers connected." else "no cloud keys yet.",
                    titleColor = GaldatorColors.secondaryLabel,
                )
            }
            providers.forEach { provider ->
                var menuOpen by remember(provider.id) { mutableStateOf(false) }
                // Swiping only marks the row for deletion; onDelete runs only from the dialog's
                // confirm button.
                TrailingSwipe(
                    label = "delete",
                    onTrigger = { rowToDelete = provider },
                ) {
                    // The Box anchors the dropdown to this row, so the menu opens over the
                    // long-pressed entry.
                    Box {
                        InsetRow(
                            title = placeManageTitle(provider).lowercase(),
                            subtitle = subtitle(provider)?.lowercase(),
                            onClick = { onEdit(provider.id) },
                            leading = { LocalityGlyph(locality) },
                            trailing = { Text("›", color = GaldatorColors.secondaryLabel) },
                            onLongClick = { menuOpen = true },
                        )
                        DropdownMenu(
                            expanded = menuOpen,
                            onDismissRequest = { menuOpen = false },
                        ) {
                            // Closes the menu before raising the dialog so both are not shown at
                            // once.
                            DropdownMenuItem(
                                text = { Text("delete", color = GaldatorColors.red) },
                                onClick = {
                                    menuOpen = false
                                    rowToDelete = provider
                                },
                            )
                        }
                    }
                }
            }
        }
        Footer(
            if (isHome) {
                "edit host and models here. pick which one runs from the where chip in chat."
            } else {
                "add or rotate keys; to revoke one, delete its setup. current model per setup is chosen in chat → where."
            },
        )
        // The add row sits in its own group after the footer and is shown even when the list is
        // empty.
        InsetGroup(modifier = Modifier.padding(top = 8.dp)) {
            InsetRow(
                title = if (isHome) "connect a computer" else "add cloud key",
                titleColor = GaldatorColors.tint,
                onClick = onAdd,
                leading = { Text("+", color = GaldatorColors.tint) },
            )
        }
    }

    // Drawn outside the page so it overlays everything. Dismissing or cancelling clears the
    // pending row without a callback; confirming passes the provider id to onDelete, then clears
    // the state so the dialog closes.
    rowToDelete?.let { provider ->
        AlertDialog(
            onDismissRequest = { rowToDelete = null },
            title = { Text("delete ${placeManageTitle(provider)}?") },
            text = { Text(deleteMessage(provider)) },
            confirmButton = {
                TextButton(onClick = {
                    onDelete(provider.id)
                    rowToDelete = null
                }) { Text("delete", color = GaldatorColors.red) }
            },
            dismissButton = {
                TextButton(onClick = { rowToDelete = null }) { Text("cancel") }
            },
        )
    }
}

/**
 * Lists presets that have no key yet, as rows built by CloudKeyPicker.rows. Picking a preset
 * passes its preset name, not a provider id, and the custom row is always present, even when every
 * preset already has a key.
 */
@Composable
fun CloudKeyProviderPickerScreen(
    presetsWithoutKey: List<Provider>,
    onPickPreset: (String) -> Unit,
    onPickCustom: () -> Unit,
    onBack: () -> Unit,
) {
    Page(title = "add cloud key", onBack = onBack) {
        val rows = CloudKeyPicker.rows(presetsWithoutKey)
        InsetGroup(inset = 52.dp, modifier = Modifier.padding(top = 8.dp)) {
            // Shown when CloudKeyPicker.rows returns nothing; the longer text is allowed up to
            // three lines.
            if (rows.isEmpty()) {
                InsetRow(
                    title = "every provider here already has a key — change one from its own" +
                        " row in places & keys.",
                    titleColor = GaldatorColors.secondaryLabel,
                    titleMaxLines = 3,
                )
            }
            // Each row's test tag comes from the lowercased preset name, so tests find rows by
            // name and not by position.
            rows.forEach { row ->
                InsetRow(
                    title = row.title,
                    subtitle = row.caption,
                    modifier = Modifier.testTag("cloudKey.preset.${row.presetName.lowercase()}"),
                    onClick = { onPickPreset(row.presetName) },
                    titleMaxLines = 2,
                    titleFontWeight = FontWeight.SemiBold,
                    leading = { LocalityGlyph(WhereLocality.CLOUD) },
                    titleAccessory = if (row.showsE2EE) {
                        { E2EEPill() }
                    } else {
                        // Rows not marked showsE2EE get no title accessory, so the pill appears
                        // only on presets that set it.
                        null
                    },
                )
            }
        }
        Footer("the next screen asks for that provider's key.")
        // The custom option stays in its own group after the footer.
        InsetGroup(inset = 52.dp, modifier = Modifier.padding(top = 8.dp)) {
            InsetRow(
                title = "custom",
                subtitle = "any endpoint serving /v1/chat/completions",
                modifier = Modifier.testTag("cloudKey.custom"),
                onClick = onPickCustom,
                titleFontWeight = FontWeight.SemiBold,
                leading = { LocalityGlyph(WhereLocality.CLOUD) },
            )
        }
    }
}
