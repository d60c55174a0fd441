/*
 * Lays out the grouped page of the where sheet as one composable that adds to the caller's Column.
 * Banners for offline, a tidy-up note and a setups read error come first. After them the page
 * takes one of two branches: a first-run card with a suggested on-device model and two add rows,
 * or the regular page. The regular page has the locality picker, filters, a live announcement,
 * ready rows, a can't-see alert, recents and the get section. The caller owns every MutableState
 * passed in: this code writes locality and filters directly and sets pendingCantSee back to null.
 * All other actions go back through the callbacks.
 */
package ai.galdator.app

import ai.galdator.app.imaging.CantSeeRoute
import ai.galdator.providers.AddEditProviderModel
import ai.galdator.providers.Equipped
import ai.galdator.providers.LocalMemory
import ai.galdator.providers.LocalModel
import ai.galdator.providers.ModelBrowserQuery
import ai.galdator.providers.OllamaDownloadCenter
import ai.galdator.providers.PhoneImageMemory
import ai.galdator.providers.Provider
import ai.galdator.providers.WhereFilterSheet
import ai.galdator.providers.WhereGetPolicy
import ai.galdator.providers.WhereLocality
import ai.galdator.providers.WhereRecentEntry
import ai.galdator.providers.WhereProviderPresentation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Content of the where sheet's grouped page: on a first run, a suggested on-device model and the
 * other places to add; otherwise the locality picker, the filters and the ready, recent and get
 * sections.
 */
@Composable
internal fun ColumnScope.WhereSheetContent(
    isOnline: Boolean,
    tidiedUp: String?,
    setupsError: String?,
    hasModel: Boolean,
    model: LocalModel?,
    isInstalled: (LocalModel) -> Boolean,
    localities: List<WhereLocality?>,
    sheet: WhereFilterSheet,
    onFilterChanged: (Set<ModelBrowserQuery.Filter>) -> Unit,
    announce: String?,
    equipped: List<Equipped>,
    policy: WhereGetPolicy,
    headroom: Int,
    onTidyOk: () -> Unit,
    onUseModel: (LocalModel) -> Unit,
    onPickSource: (FirstRunPush) -> Unit,
    locality: MutableState<WhereLocality?>,
    filters: MutableState<Set<ModelBrowserQuery.Filter>>,
    onAnnounceDone: () -> Unit,
    onOpen: (String) -> Unit,
    onSwitch: (Equipped) -> Unit,
    onEdit: (String) -> Unit,
    onCancelDownload: (String) -> Unit,
    findModel: (String) -> LocalModel?,
    removing: MutableState<Equipped?>,
    downloadProgress: Map<String, Double>,
    pendingCantSee: MutableState<Equipped?>,
    fits: (LocalModel) -> Boolean,
    onRecentTap: (WhereRecentEntry) -> Unit,
    freeBytes: Long,
    onOpenRun: (String) -> Unit,
    onAddKey: (String) -> Unit,
    providers: List<Provider>,
    selectedId: String?,
    pulls: List<OllamaDownloadCenter.Download>,
    downloadFailures: Map<String, String>,
    parkedDownloads: Set<String>,
    residency: (Equipped) -> Boolean?,
    readsImages: (Provider) -> Boolean,
    onUnequip: (Equipped) -> Unit,
    onRetryPull: (String, String) -> Unit,
    weightsDelete: MutableState<LocalModel?>,
    onAddPlace: (String?, AddEditProviderModel.CustomStart) -> Unit,
) {
// Shown in both branches, above everything else, whenever the device is offline.
if (!isOnline) {
            Banner(
                "you're offline",
                "cloud and home need a network. models on this phone still answer.",
            )
        }
        // A one-shot note, dismissed with "ok".
        if (tidiedUp != null) {
            // The banner never clears itself: onTidyOk must make the caller pass a null tidiedUp,
            // or the note stays.
            Banner(
                "tidied up", tidiedUp, action = "ok", onAction = onTidyOk,
            )
        }
        // The same error also picks the empty-state text further down, so with no equipped rows
        // the regular page shows it twice.
        if (setupsError != null) {
            Banner("couldn't read your setups", setupsError)
        }

// The first-run card needs both conditions; hasModel true with a null model falls through to the
// regular page.
if (hasModel && model != null) {
            // Read once per composition; it drives the button label, the icon and the caption
            // under the button together.
            val installed = isInstalled(model)
            Text(
                "start here",
                style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold),
                modifier = Modifier.padding(start = 24.dp, top = 16.dp, bottom = 6.dp),
            )
            InsetGroup {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        "free · runs offline on your phone",
                        style = MaterialTheme.typography.labelMedium.copy(
                            fontWeight = FontWeight.SemiBold,
                        ),
                        color = GaldatorColors.verified,
                    )
                    Text(
                        model.displayName.lowercase(),
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                    // The pill below calls onUseModel(model) whether or not the model is
                    // installed; only its label, icon and caption change, so the caller tells
                    // download from use.
                    Text(
                        model.blurb.lowercase(),
                        style = MaterialTheme.typography.bodySmall,
                        color = GaldatorColors.secondaryLabel,
                    )
                    // orange because it is the first step; the download size is in the button.
                    PrimaryPill(
                        if (installed) "use ${model.displayName.lowercase()}"
                        else "download · ${downloadSizeLabel(model.sizeMB)}",
                        onClick = { onUseModel(model) },
                        background = ONBOARDING_ORANGE,
                        icon = { CircledMark(if (installed) "✓" else "↓", color = Color.White) },
                        contentColor = Color.White,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                    // What the download will take, before it starts.
                    Text(
                        if (installed) "already downloaded · runs offline"
                        else downloadEstimate(model.sizeMB),
                        style = MaterialTheme.typography.bodySmall,
                        color = GaldatorColors.secondaryLabel,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            // Both rows report through onPickSource with a FirstRunPush value rather than opening
            // anything here.
            SectionHeader("other places")
            InsetGroup(dividerInset = 52.dp) {
                AddRow(
                    label = "connect a computer",
                    caption = "ollama, lmstudio, llama.cpp or any llm engine",
                    locality = WhereLocality.HOME,
                    chevron = true,
                    onClick = { onPickSource(FirstRunPush.COMPUTER) },
                )
                // Only the cloud row is wrapped, so only it sees LocalSubtitleShrinksToFit as
                // true; the computer row reads whatever the surrounding composition provides.
                CompositionLocalProvider(LocalSubtitleShrinksToFit provides true) {
                    AddRow(
                        label = "use a cloud api",
                        caption = "near.ai, grok, fireworks, openrouter, nvidia, brave",
                        locality = WhereLocality.CLOUD,
                        chevron = true,
                        onClick = { onPickSource(FirstRunPush.CLOUD_KEY) },
                    )
                }
            }
            Caption("whichever you pick, you can switch per message afterwards.")
        } else {
        // The label list has one more item than WhereLocality has entries, so localities must hold
        // null first and then the entries in the same order. For example, with localities [null,
        // A, B], a stored A selects index 1, and tapping index 2 stores B. A value missing from
        // localities makes indexOf give -1.
        val localityLabels = listOf("all") + WhereLocality.entries.map { it.shortLabel }
        // "all" is index 0 and has no WhereLocality of its own.
        SegmentedPicker(
            options = localityLabels,
            selected = localities.indexOf(locality.value),
            onSelect = { locality.value = localities[it] },
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
        // A caption appears only when the footer text for this locality and network state is
        // non-null.
        filterFooter(locality.value, isOnline)?.let { Caption(it) }
        FilterRow(sheet.count, sheet.control, filters.value) { chosen ->
            onFilterChanged(chosen)
            // Written after the caller is told, so the singleton check and the get rows below read
            // the new set on the next recomposition.
            filters.value = chosen
        }
        // An invisible polite live region that reads the announcement out.
        if (announce != null) {
            // Remembered only while an announcement exists, starting empty; when announce turns
            // null the box leaves the composition and this state is dropped.
            val spoken = remember { mutableStateOf("") }
            // Keyed on the text, so the same announcement is not spoken twice. onAnnounceDone runs
            // right after the copy so the caller can clear announce.
            LaunchedEffect(announce) {
                spoken.value = announce
                onAnnounceDone()
            }
            Box(
                modifier = Modifier
                    .size(1.dp)
                    .semantics {
                        liveRegion = LiveRegionMode.Polite
                        // Changing the description of a polite live region is what makes
                        // accessibility services read the new text.
                        contentDescription = spoken.value
                    }
                    .testTag("where.announce"),
            )
        }
        sheet.line?.let { Caption(it) }
        when {
            // With no equipped rows, the empty text is chosen by precedence: a setups error first,
            // then being offline, then the policy's own title and description.
            equipped.isEmpty() -> {
                val (title, detail) = when {
                    // Checked before the offline case, so an unreadable setups file wins even
                    // without a network.
                    setupsError != null ->
                        "couldn't read your setups" to
                            "your setups are still on this device — galdator couldn't open the file that lists them, " +
                            "and has kept a copy of it. reopening the app may be enough."
                    !isOnline ->
                        "nothing available offline" to
                            "no on-device model is installed. reconnect to use cloud or home — " +
                            "or to download one to this phone, which then works offline."
                    else ->
                        policy.emptyTitle to policy.emptyDescription(false)
                }
                // The current locality is passed so the empty card can match the segment being
                // viewed.
                InsetGroup { ComputerEmpty(title = title, detail = detail, locality = locality.value) }
            }
            // Nothing ready and nothing refused: no header either.
            sheet.ready.isEmpty() && sheet.refused.isEmpty() -> {}
            else -> {
                // Reached only when equipped is non-empty and the sheet has ready or refused
                // entries.
                SectionHeader("ready now", 8.dp)
                // Each call gets a one-element list. onEdit fills two parameter slots, the
                // open-this-row lambda fills two more, and emptyMap() fills the slot after
                // removing.
                InsetGroup(dividerInset = 52.dp) {
                    // One call a row, in the sheet's order, so that its details open its own place.
                    equipped.forEach { row ->
                        WhereEquippedRows(
                            listOf(row), sheet, selectedId, pulls, downloadFailures, policy,
                            residency, readsImages, onUnequip, parkedDownloads,
                            onSwitch, onEdit, { onOpen(row.provider.id) }, { onOpen(row.provider.id) },
                            onUseModel, onRetryPull, onEdit, findModel, downloadProgress, isInstalled,
                            weightsDelete, removing, emptyMap(), pendingCantSee,
                        )
                    }
                }
            }
        }
        // An alert when the chosen model can't see images, offering a smaller one where there is one.
        pendingCantSee.value?.let { chosen ->
            val model = chosen.provider.localModelID?.let(findModel)
            // Null when the chosen provider has no localModelID or findModel cannot resolve it;
            // then the alert offers only "ok".
            val smaller = model?.let {
                PhoneImageMemory.smallerModel(policy.catalog, it, fits)
            }
            // An equipped row already running the smaller model, if any, so choosing it switches
            // instead of starting a new use.
            val route = smaller
                ?.let { equipped.firstOrNull { s -> s.provider.localModelID == it.id } }
            // The title names the chosen model; the message is left empty.
            val verdict = CantSeeRoute.permanent(WhereProviderPresentation.modelLabel(chosen.asActive))
            // Every choice and the dismissal set pendingCantSee to null, which removes the alert
            // on the next recomposition.
            IosAlert(
                title = verdict,
                message = "",
                choices = listOfNotNull(
                    smaller?.let {
                        CantSeeRoute.useSmaller(it.displayName.lowercase()) to {
                            // onUseModel runs only when no equipped row matches the smaller
                            // model's id.
                            route?.let(onSwitch) ?: onUseModel(it)
                            pendingCantSee.value = null
                        }
                    },
                    "ok" to { pendingCantSee.value = null },
                ),
                onDismiss = { pendingCantSee.value = null },
            )
        }
        // The whole recents block, header and caption included, is skipped when there are no
        // recents.
        if (sheet.recents.isNotEmpty()) {
            SectionHeader("recently used")
            InsetGroup(dividerInset = 52.dp) {
                WhereRecentRows(sheet, providers, residency, onRecentTap, policy, readsImages)
            }
            Caption("what you've actually run here lately, most recent first.")
        }
        // No "get" header when the filter leaves nothing to get.
        val getReached = sheet.get
        // True only when get is reached but empty while a filter is on. If get is empty with no
        // filter, the header still shows and the get rows receive the empty list.
        val singleton = getReached?.isEmpty() == true && filters.value.isNotEmpty()
        // Three cases follow. A null get shows the header and a network caption. An empty get with
        // a filter on shows nothing. Any other get, even an empty one with no filter, shows the
        // header and the rows.
        if (!singleton) SectionHeader("get")
        // The get footer after this when is computed from the policy and the headroom figure in
        // all three cases, and shows only when it is non-empty.
        when {
            getReached == null ->
                Caption("connect to a network to add cloud keys or reach home servers.")
            singleton -> {}
            else -> InsetGroup(dividerInset = 52.dp) {
                // The filters state itself is passed, so the get rows can change the filter and
                // the FilterRow above sees it.
                whereSheetRows(
                    getReached, policy, providers, onAddPlace, downloadProgress, downloadFailures, freeBytes,
                    onUseModel, onCancelDownload, parkedDownloads, onOpenRun, onOpen, filters, onAddKey,
                )
            }
        }
        // Only when there is something to say.
        val reason = policy.getFooter(openToGet = false, memoryFigure = LocalMemory.weightsHeadroomFigure(headroom))
        (reason.takeIf { it.isNotEmpty() })?.let { Caption(it) }
        }

}
