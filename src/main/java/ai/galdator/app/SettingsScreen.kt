package ai.galdator.app

import ai.galdator.app.imaging.CantSeeRoute
import ai.galdator.providers.AddEditProviderModel
import ai.galdator.providers.AddEditProviderModel.CustomStart
import ai.galdator.providers.CellularDownloadGate
import ai.galdator.providers.CellularDownloadRequest
import ai.galdator.providers.DownloadNetwork
import ai.galdator.providers.Equipped
import ai.galdator.providers.LocalMemory
import ai.galdator.providers.LocalModel
import ai.galdator.providers.LocalModelCatalog
import ai.galdator.providers.ModelBrowserQuery
import ai.galdator.providers.OllamaDownloadCenter
import ai.galdator.providers.Provider
import ai.galdator.providers.TrustLabel
import ai.galdator.providers.WhereFilter
import ai.galdator.providers.WhereFilterSheet
import ai.galdator.providers.WhereGetPolicy
import ai.galdator.providers.WhereLocality
import ai.galdator.providers.WhereProviderPresentation
import ai.galdator.providers.WhereReadyRows
import ai.galdator.providers.WhereRecentEntry
import ai.galdator.providers.byteSizeLabel
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

// The onboarding accent.
internal val ONBOARDING_ORANGE = Color(0xFFFF7A1A)

/**
 * An exhaustive `when` means a new `TrustLabel` entry will not compile until it has its own line.
 */
fun TrustLabel.copyLine(): String = when (this) {
    TrustLabel.LOCAL -> "stays on your network"
    TrustLabel.TLS_ONLY -> "encrypted in transit only"
    TrustLabel.ATTESTED -> "attested"
}

/**
 * The download estimate for a given file size, computed from the size at about
 * 100 Mbit/s; the floor is one minute.
 */
fun downloadEstimate(sizeMB: Int): String {
    // Minutes at about 100 Mbit/s: MB times 8 gives megabits, divided by 100 gives seconds,
    // divided by 60 gives minutes. 4000 MB is 320 s, about 5.3, so it reads "about 5 minutes".
    // Anything under about 375 MB rounds to 0 and is lifted to 1.
    val clamped = kotlin.math.max(1, Math.round(sizeMB * 8.0 / 100.0 / 60.0).toInt())
    return if (clamped == 1) "about a minute on wi-fi" else "about $clamped minutes on wi-fi"
}

/** "56.1 gb" / "5.5 gb" -- decimal gigabytes. */
fun downloadSizeLabel(sizeMB: Int): String = "${sizeMB / 1000}.${(sizeMB % 1000) / 100} gb"

/** The where sheet: the provider list with its scope choices, filters, downloads and
 * the confirmations they raise. */
@Composable
internal fun WhereSheet(
    /** Whether this phone is warm for `provider`; null when not known. */
    phoneWarm: (Provider) -> Boolean? = { null },
    /** True when this viewer's phone model can take images, for the row chip. */
    readsImages: (Provider) -> Boolean = { false },
    /** True when this viewer's image chats are refused. */
    imagesRefused: (Provider) -> Boolean = { false },
    /** True when this viewer's phone can run `model`. Defaults to fits-everything. */
    phoneFits: (LocalModel) -> Boolean = { true },
    /** Whether the on-device mode can take images. */
    imagesOnDevice: Boolean = true,
    providers: List<Provider>,
    selectedId: String?,
    /** A standing provider-list failure -- shows the setup wall instead of the list. */
    problem: String?,
    onSelect: (String) -> Unit,
    onBack: () -> Unit,
    /** Whether a row's credential reads correctly. A key that will not decrypt is
     * the same as no key. */
    hasKey: (Provider) -> Boolean = { false },
    /** Open download-and-chat for a catalog model, by its Ollama tag. */
    onDownload: (String) -> Unit = {},
    /** Recently-chatted rows for the top group. */
    recents: List<WhereRecentEntry> = emptyList(),
    /** Re-activate a recents row. */
    onActivateRecent: (WhereRecentEntry) -> Unit = {},
    /** Add a provider, starting from the given kind of place. */
    onAddPlace: (String?, AddEditProviderModel.CustomStart) -> Unit = { _, _ -> },
    /** A first-run affordance; by default it opens add-a-place for a computer or a
     * cloud key. */
    onFirstRunPush: (FirstRunPush) -> Unit = { push ->
        onAddPlace(
            null,
            if (push == FirstRunPush.COMPUTER) {
                // Only COMPUTER maps to the computer start. Every other push opens add-a-place at
                // a cloud key.
                AddEditProviderModel.CustomStart.COMPUTER
            } else {
                AddEditProviderModel.CustomStart.CLOUD_KEY
            },
        )
    },
    /** Open provider edit for `id`. */
    onEdit: (String) -> Unit = {},
    /** Browse a provider's models. */
    onBrowse: (String) -> Unit = onEdit,
    /** A row's model count for a filtered browse -- null = not known yet. */
    listCount: (Provider, Set<ModelBrowserQuery.Filter>) -> Int? = { _, _ -> null },
    /** The filter set the sheet opens with. */
    initialShowOnly: Set<ModelBrowserQuery.Filter> = emptySet(),
    /** Browse a row with a chosen filter set. */
    onBrowseShowOnly: (String, Set<ModelBrowserQuery.Filter>) -> Unit =
        { id, _ -> onBrowse(id) },
    /** Echo sheet filter edits back to the owner. */
    onShowOnlyChange: (Set<ModelBrowserQuery.Filter>) -> Unit = {},
    /** Spoken by TalkBack whenever it is set; `onAnnounced` follows. */
    announce: String? = null,
    onAnnounced: () -> Unit = {},
    /** Shown whenever non-null: a one-line status bar above the list. */
    reasoningBar: ReasoningUi.Bar? = null,
    onOpenReasoning: () -> Unit = {},
    /** Builds the page's projection for a locality (null = all). */
    policyFor: (WhereLocality?) -> WhereGetPolicy =
        { locality -> WhereGetPolicy(locality, providers, true, emptyMap(), { "" }, { "" }) },
    /** Whether the network is up; the recents group shows only then. */
    networkSatisfied: Boolean = true,
    /** One-shot notice, dismissed by `onDismissMergeNotice`. */
    mergeNotice: String? = null,
    onDismissMergeNotice: () -> Unit = {},
    /** In-flight installs on servers. */
    pulls: List<OllamaDownloadCenter.Download> = emptyList(),
    onCancelPull: (String) -> Unit = {},
    /** Row tap: activate the equipped row. By default selects its provider. */
    onActivate: (Equipped) -> Unit = { onSelect(it.provider.id) },
    onUnequip: (Equipped) -> Unit = {},
    onDeleteFromServer: (Equipped) -> Unit = {},
    /** Refresh install truth when the sheet opens and whenever `refreshKey` changes. */
    onRefreshHome: () -> Unit = {},
    refreshKey: Int = 0,
    onRetryPull: (String, String) -> Unit = { _, _ -> },
    /** A failed delete's reason, shown as an alert until dismissed. */
    deleteFailure: String? = null,
    onDismissDeleteFailure: () -> Unit = {},
    /** In-flight phone downloads, keyed by Ollama tag, as fraction done. */
    downloads: Map<String, Double> = emptyMap(),
    /** Display names for download tags the catalog does not answer. */
    downloadNames: Map<String, String> = emptyMap(),
    /** tag -> reason for failed downloads. */
    downloadFailures: Map<String, String> = emptyMap(),
    /** True when a model's weights are fully on the device. */
    installed: (LocalModel) -> Boolean = { false },
    /** Tag -> catalog model. */
    localModelFor: (String) -> LocalModel? = LocalModelCatalog::model,
    /** Bytes one model occupies on disk; defaults to its catalog size. */
    installedBytesFor: (LocalModel) -> Long = { it.sizeMB * 1_048_576L },
    /** Free space on the data volume in MB; 0 = unknown. */
    availableMB: Int = 0,
    /** This phone's RAM in bytes, for the recommended model; 0 = unknown. */
    totalMemBytes: Long = 0,
    /** Start a phone download. */
    onStartDownload: (LocalModel) -> Unit = {},
    onCancelDownload: (String) -> Unit = {},
    /** Delete a finished model's weights from the device. */
    onDeleteWeights: (LocalModel) -> Unit = {},
    /** A download waiting on the cellular decision; non-null = the alert is up. */
    cellularPrompt: CellularDownloadRequest? = null,
    /** The cellular prompt's answer, or null to cancel. */
    onAnswerCellular: (DownloadNetwork?) -> Unit = {},
    /** Ollama tags parked until Wi-Fi. */
    parkedDownloads: Set<String> = emptySet(),
) {
    // The cellular decision alert, up while a download waits on the answer.
    cellularPrompt?.let { request ->
        IosAlert(
            title = CellularDownloadGate.title(request.reason),
            message = CellularDownloadGate.message(request.reason, request.model),
            buttons = CellularDownloadChoice.entries.map { choice ->
                choice.label to { chooseNetwork(onAnswerCellular, choice) }
            },
            onDismiss = { onAnswerCellular(null) },
        )
    }

    // null = all localities.
    val scopeState = remember { mutableStateOf<WhereLocality?>(null) }
    val scope by scopeState
    // Seeded once from `initialShowOnly`. Later changes to that parameter are not picked up while
    // this stays composed.
    val showOnlyState = remember { mutableStateOf(initialShowOnly) }
    val showOnly by showOnlyState
    // The row armed for delete-from-server; null = closed.
    val serverDeleteState = remember { mutableStateOf<Equipped?>(null) }
    var serverDelete by serverDeleteState
    // The model whose on-device weights are armed for deletion; null = closed.
    val weightsDeleteState = remember { mutableStateOf<LocalModel?>(null) }
    var weightsDelete by weightsDeleteState
    // The refused row whose can't-see-images notice is up; null = closed.
    val changeBlocked = remember { mutableStateOf<Equipped?>(null) }
    // This also runs on first composition, so opening the sheet refreshes once even if
    // `refreshKey` never changes.
    LaunchedEffect(refreshKey) { onRefreshHome() }
    // Rebuilt on every recomposition from the current scope. Switching the scope re-filters the
    // rows.
    val policy = policyFor(scope)
    // The phone's own answer wins. The policy is asked only when `phoneWarm` returns null.
    val isWarm: (Equipped) -> Boolean = { equipped ->
        phoneWarm(equipped.provider) ?: policy.isWarm(equipped.provider, equipped.modelID) ?: false
    }
    // The rows' warm/cold marks: the same two sources, asked by the row's locality (a cloud row
    // has no mark), so the row order and the marks agree.
    val residency: (Equipped) -> Boolean? = { warmStatus(policy, phoneWarm, it) }
    val sheetRows = WhereReadyRows.ordered(
        rows = WhereReadyRows.rows(policy.filteredProviders),
        isWarm = isWarm,
    )
    // The recents group only on the all view, and only with a network.
    val sheet = WhereFilterSheet.of(
        policy = policy,
        rows = sheetRows,
        recents = if (networkSatisfied && scope == null) recents else emptyList(),
        showOnly = showOnly,
        readsImages = readsImages,
        hasKey = hasKey,
        listCount = listCount,
        imagesOnDevice = imagesOnDevice,
        recommendedStepsAside = { m -> downloads[m.id] != null && providers.any { it.localModelID == m.id } },
        imagesRefused = imagesRefused,
        phoneFits = phoneFits,
    )
    // An empty filter set takes the plain browse route. Any filters are passed along with the
    // filtered route.
    val browse: (String) -> Unit = { id ->
        if (showOnly.isEmpty()) onBrowse(id) else onBrowseShowOnly(id, showOnly)
    }
    val recommended = WhereGetPolicy.recommendedPhoneModel(policy.catalog, totalMemBytes)
    // `recommended` may be null, for example when RAM is 0 (unknown). The first-run branch then
    // shows only "use a computer".
    val showsFirstRun = policy.showsFirstRun(problem != null, recommended)
    // null leads the list, so "all" is the first segment.
    val scopeChoices = listOf(null) + WhereLocality.entries
    GroupedPage(
        header = { WhereSheetNavBar(onBack) },
        spacing = 11.dp,
        banner = if (reasoningBar != null) {
            { ReasoningBar(reasoningBar, onOpenReasoning) }
        } else {
            null
        },
    ) {
        WhereSheetContent(
            isOnline = networkSatisfied, tidiedUp = mergeNotice, setupsError = problem,
            hasModel = showsFirstRun, model = recommended, isInstalled = installed, localities = scopeChoices,
            sheet = sheet, onFilterChanged = onShowOnlyChange, announce = announce, equipped = sheetRows,
            policy = policy, headroom = availableMB, onTidyOk = onDismissMergeNotice, onUseModel = onStartDownload,
            onPickSource = onFirstRunPush, locality = scopeState, filters = showOnlyState, onAnnounceDone = onAnnounced,
            onOpen = browse, onSwitch = onActivate, onEdit = onEdit, onCancelDownload = onCancelDownload,
            findModel = localModelFor, removing = serverDeleteState, downloadProgress = downloads,
            pendingCantSee = changeBlocked, fits = phoneFits, onRecentTap = onActivateRecent, freeBytes = totalMemBytes,
            onOpenRun = onDownload, onAddKey = { name -> onAddPlace(name, AddEditProviderModel.CustomStart.CLOUD_KEY) },
            providers = providers, selectedId = selectedId, pulls = pulls, downloadFailures = downloadFailures,
            parkedDownloads = parkedDownloads, residency = residency, readsImages = readsImages, onUnequip = onUnequip,
            onRetryPull = onRetryPull, weightsDelete = weightsDeleteState, onAddPlace = onAddPlace,
        )
        pulls.forEach { pull ->
            Text(pull.id)
            // Retry needs the model and its server's base URL. Cancel uses the pull's own id.
            TextButton(onClick = { onRetryPull(pull.id, pull.baseUrl) }) { Text("retry") }
            TextButton(onClick = { onCancelPull(pull.id) }) { Text("cancel") }
        }
        downloads.forEach { (tag, fraction) ->
            val name = localModelFor(tag)?.displayName ?: downloadNames[tag] ?: tag
            val failure = downloadFailures[tag]
            // A failure outranks parked, and parked outranks progress. So a failed tag that is
            // also parked shows only its failure and retry.
            when {
                failure != null -> {
                    Text("$name: $failure")
                    // Retry goes through `onDownload`, the download-and-chat path by tag, not
                    // `onStartDownload`.
                    TextButton(onClick = { onDownload(tag) }) { Text("retry") }
                }
                tag in parkedDownloads -> Text("$name · waiting for wi-fi")
                else -> Text("$name · ${(fraction * 100).toInt()}%")
            }
            TextButton(onClick = { onCancelDownload(tag) }) { Text("cancel") }
        }
    }
    // Each dialog clears its own state after the callback, and on dismiss, so it shows once per
    // arming.
    serverDelete?.let { equipped ->
        AlertDialog(
            onDismissRequest = { serverDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    onDeleteFromServer(equipped)
                    serverDelete = null
                }) { Text("delete") }
            },
            dismissButton = { TextButton(onClick = { serverDelete = null }) { Text("cancel") } },
            title = { Text("delete ${equipped.modelID} from that machine?") },
            text = {
                Text(
                    "removes the weights from ${WhereProviderPresentation.canonicalName(equipped.provider)}" +
                        ". brightnook can pull it again, which downloads it to the machine from scratch.",
                )
            },
        )
    }
    weightsDelete?.let { model ->
        AlertDialog(
            onDismissRequest = { weightsDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    onDeleteWeights(model)
                    weightsDelete = null
                }) { Text("delete") }
            },
            dismissButton = { TextButton(onClick = { weightsDelete = null }) { Text("cancel") } },
            title = { Text("delete ${model.displayName}?") },
            text = {
                Text(
                    "frees ${byteSizeLabel(installedBytesFor(model))}" +
                        ". it moves back to get, and you can download it again.",
                )
            },
        )
    }
    // There is no local state here. The dialog stays up until the owner clears `deleteFailure`.
    deleteFailure?.let { failure ->
        AlertDialog(
            onDismissRequest = onDismissDeleteFailure,
            confirmButton = { TextButton(onClick = onDismissDeleteFailure) { Text("ok") } },
            title = { Text("couldn't delete") },
            text = { Text(failure) },
        )
    }
}

/** Passes the network for the cellular download choice to [onChoice]; "Not now" passes null. */
private fun chooseNetwork(onChoice: (DownloadNetwork?) -> Unit, choice: CellularDownloadChoice) {
    onChoice(
        when (choice) {
            // ANY allows the download over cellular as well.
            CellularDownloadChoice.DOWNLOAD_NOW -> DownloadNetwork.ANY
            CellularDownloadChoice.WAIT_FOR_WIFI -> DownloadNetwork.WIFI_ONLY
            // "Not now" passes null rather than a network, so no network is chosen.
            CellularDownloadChoice.NOT_NOW -> null
        }
    )
}

/** Whether the row's model is warm: asked of [policy] at home, of [onPhone] on the phone, unknown in the cloud. */
private fun warmStatus(
    policy: WhereGetPolicy,
    onPhone: (Provider) -> Boolean?,
    row: Equipped
): Boolean? =
    when (WhereLocality.of(row.provider)) {
        WhereLocality.HOME -> policy.isWarm(row.provider, row.modelID)
        // The phone callback may itself return null when it cannot tell.
        WhereLocality.PHONE -> onPhone.invoke(row.provider)
        // Cloud rows return null meaning unknown, which is distinct from false.
        WhereLocality.CLOUD -> null
    }

/** Opens the model [id], passing the active filters along only when there are any. */
private fun openModel(
    onOpen: (String) -> Unit,
    onOpenFiltered: (String, Set<ModelBrowserQuery.Filter>) -> Unit,
    filters: MutableState<Set<ModelBrowserQuery.Filter>>,
    id: String
) {
    // An empty filter set takes the plain path, so onOpenFiltered never receives an empty set.
    if (filters.value.isEmpty()) {
        onOpen(id)
    } else {
        onOpenFiltered(id, filters.value)
    }
}

@Composable
fun WhereSheetNavBar(onClose: () -> Unit) {
    NavBar(
        title = "where",
        leading = {
            CircleButton(
                icon = Icons.Filled.Close,
                desc = "close",
                onClick = onClose,
                iconTint = GaldatorColors.tint
            )
        }
    )
}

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

// Rows of the where-sheet "equipped" box: only models the sheet reports as ready or refused.
@Composable
internal fun WhereEquippedRows(
    models: List<Equipped>,
    sheet: WhereFilterSheet,
    activeProviderID: String?,
    downloads: List<OllamaDownloadCenter.Download>,
    resumeCaptions: Map<String, String>,
    getPolicy: WhereGetPolicy,
    residencyFor: (Equipped) -> Boolean?,
    supportsImages: (Provider) -> Boolean,
    onUnequip: (Equipped) -> Unit,
    awaitingNetworkModelIds: Set<String>,
    onUseForChat: (Equipped) -> Unit,
    onEdit: (String) -> Unit,
    onPullLocalDetail: (String) -> Unit,
    onProvisionCloud: (String) -> Unit,
    onResume: (LocalModel) -> Unit,
    onRetryPull: (String, String) -> Unit,
    onRetryProvider: (String) -> Unit,
    localModelFor: (String) -> LocalModel?,
    progressByLocalModelID: Map<String, Double>,
    isDownloaded: (LocalModel) -> Boolean,
    pendingLocalDelete: MutableState<LocalModel?>,
    pendingAftermarketDelete: MutableState<Equipped?>,
    statusByLocalModelID: Map<String, String>,
    changeBlocked: MutableState<Equipped?>,
) {
    models
        .filter { it in sheet.ready || it in sheet.refused }
        .forEach { equipped ->
            val refused = equipped in sheet.refused
            val asActive = equipped.asActive
            // Current only when this provider is active and its configured model is this row's
            // model. The flag is still suppressed while progress shows.
            val isActiveModel = equipped.provider.id == activeProviderID &&
                equipped.provider.model == equipped.modelID
            // Only a pull from this home provider's own endpoint counts as the row's download.
            val download = downloads.firstOrNull {
                it.id == equipped.modelID &&
                    it.baseUrl == equipped.provider.openAIBaseUrl &&
                    WhereLocality.of(equipped.provider) == WhereLocality.HOME
            }
            // Without a localModelID both of these stay null, so the row can never be resumable or
            // waiting.
            val localModel = equipped.provider.localModelID?.let { localModelFor(it) }
            val liveProgress = equipped.provider.localModelID?.let { progressByLocalModelID[it] }
            // A local model without its bytes and without live progress can be resumed.
            val resumable = if (localModel != null && liveProgress == null && !isDownloaded(localModel)) localModel else null
            // A finished download no longer shows progress.
            val rowProgress = liveProgress ?: download?.takeIf { !it.isFinished }?.let { it.fraction ?: 0.0 }
            val downloadFailed = download?.phase is OllamaDownloadCenter.Download.Phase.Failed
            val waitingModel = if (localModel != null &&
                equipped.provider.localModelID in awaitingNetworkModelIds &&
                !isDownloaded(localModel)
            ) localModel else null
            // Resume wins over a failed download, and the policy's ready caption is used only when
            // neither applies.
            val caption = when {
                // Falls back to the fixed text when no caption is keyed by this local model's id.
                resumable != null -> resumeCaptions[resumable.id] ?: "not downloaded — tap to resume"
                downloadFailed -> "download failed — tap to retry"
                else -> getPolicy.readyCaption(asActive)
            }
            // Residency and the images tag appear only on a settled row: no progress, no failed
            // pull and nothing to resume.
            val residency = if (rowProgress == null && !downloadFailed && resumable == null) {
                residencyFor(equipped)?.let { if (it) "warm" else "cold" }
            } else null
            val images = (rowProgress == null && !downloadFailed && resumable == null && supportsImages(equipped.asActive))
                .takeIf { it }
                ?.let { "images" }
            val destruction: Pair<String, () -> Unit>? = when (getPolicy.destruction(equipped.provider)) {
                // With no resolved local model there are no weights to delete, so the row gets no
                // destructive action.
                WhereGetPolicy.RowDestruction.DELETE_LOCAL_WEIGHTS ->
                    if (localModel == null) null
                    else "delete" to remember(localModel) { { deleteLocalModelClick(localModel, pendingLocalDelete) } }
                WhereGetPolicy.RowDestruction.DELETE_FROM_SERVER ->
                    "delete from ${WhereProviderPresentation.canonicalName(equipped.provider)}" to
                        remember(equipped) { { deleteFromServerClick(equipped, pendingAftermarketDelete) } }
                WhereGetPolicy.RowDestruction.UNEQUIP_CLOUD ->
                    "unequip" to remember(onUnequip, equipped) { { onUnequip(equipped) } }
                WhereGetPolicy.RowDestruction.NONE -> null
            }
            // While bytes arrive, the pull's status line stands in for the model label.
            val status = if (liveProgress != null) {
                // The status is looked up only during live progress and is lowercased before use
                // as the label.
                equipped.provider.localModelID?.let { statusByLocalModelID[it] }
            } else null
            WhereRowView(
                primary = status?.lowercase() ?: WhereProviderPresentation.modelLabel(asActive),
                labelColor = if (refused) GaldatorColors.secondaryLabel else GaldatorColors.label,
                secondary = if (refused) {
                    // A refused row replaces the whole caption line with the permanent notice for
                    // its model label.
                    CantSeeRoute.permanent(WhereProviderPresentation.modelLabel(asActive))
                } else {
                    // Blank captions are dropped and the parts are joined with " · ". With no
                    // caption, "cold" and no images, this reads "cold". With nothing at all it
                    // becomes null rather than an empty string.
                    listOfNotNull(caption?.takeIf { it.isNotBlank() }, residency, images)
                        .joinToString(" · ")
                        .ifEmpty { null }
                },
                locality = WhereLocality.of(equipped.provider),
                warn = getPolicy.captionWarns(asActive, resumable != null, downloadFailed),
                note = when {
                    // The wi-fi wait takes priority over any percent, even while progress is
                    // known.
                    equipped.provider.localModelID in awaitingNetworkModelIds -> "waiting for wi-fi"
                    rowProgress != null -> {
                        // toInt truncates, so 0.999 shows as 99% and only a full 1.0 reaches 100%.
                        val percent = (rowProgress * 100.0).toInt()
                        // A status line that already carries a phase drops the "downloading" prefix.
                        if (status != null && status.contains(" · ")) "$percent%" else "downloading $percent%"
                    }
                    else -> null
                },
                progress = rowProgress,
                current = rowProgress == null && isActiveModel,
                dimmed = false,
                actions = listOfNotNull(
                    "use for chat" to remember(onUseForChat, equipped) { { onUseForChat(equipped) } },
                    "edit" to remember(onEdit, equipped) { { editProviderClick(equipped, onEdit) } },
                    destruction,
                ),
                onDetail = remember(equipped, onPullLocalDetail, onProvisionCloud) {
                    {
                        // Local providers open the pull detail and all others open cloud
                        // provisioning, both keyed by model id.
                        if (equipped.provider.isLocal) {
                            onPullLocalDetail(equipped.modelID)
                        } else {
                            onProvisionCloud(equipped.modelID)
                        }
                    }
                },
                onClick = remember(
                    refused, equipped, resumable, onResume, waitingModel,
                    downloadFailed, onRetryPull, onRetryProvider, onUseForChat,
                ) {
                    {
                        rowActionClick(
                            refused,
                            equipped,
                            resumable,
                            onResume,
                            waitingModel,
                            downloadFailed,
                            onRetryProvider,
                            onUseForChat,
                            changeBlocked,
                            onRetryPull,
                        )
                    }
                },
                destruction = destruction,
            )
        }
}

private fun deleteLocalModelClick(
    artifact: LocalModel,
    pendingLocalDelete: MutableState<LocalModel?>,
) {
    // This only records the pending target; no deletion happens in this function.
    pendingLocalDelete.value = artifact
}

private fun deleteFromServerClick(
    equipped: Equipped,
    pendingAftermarketDelete: MutableState<Equipped?>,
) {
    // This only records the pending target; no deletion happens in this function.
    pendingAftermarketDelete.value = equipped
}

private fun rowActionClick(
    refused: Boolean,
    swap: Equipped,
    resumable: LocalModel?,
    resume: (LocalModel) -> Unit,
    waiting: LocalModel?,
    downloadFailed: Boolean,
    openProvider: (String) -> Unit,
    onUseForChat: (Equipped) -> Unit,
    changeBlocked: MutableState<Equipped?>,
    retryPull: (String, String) -> Unit,
) {
    // Order matters here. A refused row only opens its notice. A resumable model wins over a
    // waiting one. Waiting still resumes even while progress is live, because resumable needs no
    // live progress and waiting does not.
    when {
        // A refused row opens its notice instead of acting.
        refused -> changeBlocked.value = swap
        resumable != null -> resume(resumable)
        waiting != null -> resume(waiting)
        // A failed pull is retried against the provider's own base URL. A provider without one
        // opens by id instead.
        downloadFailed -> {
            val baseUrl = swap.provider.openAIBaseUrl
            if (baseUrl != null) {
                retryPull(swap.modelID, baseUrl)
            } else {
                openProvider(swap.provider.id)
            }
        }
        else -> onUseForChat(swap)
    }
}

private fun editProviderClick(
    eq: Equipped,
    editProvider: (String) -> Unit,
) {
    editProvider(eq.provider.id)
}

// Closes the notice, then carries on with the row's own action.
private fun changeBlockedConfirmClick(
    equipped: Equipped?,
    onEquipped: (Equipped) -> Unit,
    onLocalModel: (LocalModel) -> Unit,
    model: LocalModel,
    changeBlocked: MutableState<Equipped?>,
) {
    changeBlocked.value = null
    // The local model is used only when there is no equipped row.
    if (equipped != null) {
        onEquipped(equipped)
    } else {
        onLocalModel(model)
    }
}

// Rows of the where-sheet "recent" box; a recent entry resolves to a model only while its provider is still known.
@Composable
internal fun WhereRecentRows(
    sheet: WhereFilterSheet,
    providers: List<Provider>,
    residencyFor: (Equipped) -> Boolean?,
    onUseRecent: (WhereRecentEntry) -> Unit,
    getPolicy: WhereGetPolicy,
    supportsImages: (Provider) -> Boolean,
) {
    // The first provider whose id matches is used. An unknown provider falls back to the place
    // caption and drops the residency and images tags.
    sheet.recents.forEach { entry ->
        val equipped = providers.firstOrNull { it.id == entry.providerID }?.let { Equipped(it, entry.modelID) }
        WhereRowView(
            primary = WhereProviderPresentation.modelLabel(entry.provider),
            locality = WhereLocality.of(entry.provider),
            secondary = listOfNotNull(
                (equipped?.let { getPolicy.readyCaption(it.asActive) }
                    ?: WhereProviderPresentation.placeCaption(entry.provider))
                    .takeIf { it.isNotBlank() },
                equipped?.let { residencyFor(it) }?.let { if (it) "warm" else "cold" },
                equipped?.takeIf { supportsImages(it.asActive) }?.let { "images" },
            ).joinToString(" · ").ifEmpty { null },
            actions = listOf("use for chat" to remember(onUseRecent, entry) { { onUseRecent(entry) } }),
            onClick = remember(onUseRecent, entry) { { onUseRecent(entry) } },
        )
    }
}

// The "where" sheet's get-rows: one row per shown entry, chosen by its row kind.
@Composable
internal fun whereSheetRows(
	filters: List<WhereFilter.Shown>,
	policy: WhereGetPolicy,
	providers: List<Provider>,
	onAdd: (String?, CustomStart) -> Unit,
	progress: Map<String, Double>,
	statuses: Map<String, String>,
	bytes: Long,
	onDownload: (LocalModel) -> Unit,
	onDownloadAction: (String) -> Unit,
	installedIds: Set<String>,
	onPull: (String) -> Unit,
	onBrowse: (providerId: String) -> Unit,
	filterState: MutableState<Set<ModelBrowserQuery.Filter>>,
	onPreset: (String) -> Unit,
) {
	// A row whose catalog entry, provider or preset can't be found draws nothing, so the sheet can
	// show fewer rows than there are filters.
	filters.forEach { shown -> when (val row = shown.row) {
		is WhereFilter.GetRow.Download -> policy.catalog.find { it.id == row.id }
			?.let { model ->
				DownloadRow(model, progress[model.id], statuses[model.id], bytes, onDownload, onDownloadAction, installedIds.contains(model.id))
			}
		is WhereFilter.GetRow.Pull -> providers.find { it.id == row.machine }
			?.let { provider -> PullRow(policy, provider, onPull) }
		// Connect and add-cloud-key both pass a null first argument to onAdd and differ only in
		// their CustomStart.
		WhereFilter.GetRow.Connect -> AddRow("connect a computer", "ollama, lm studio, or any openai-compatible server",
			WhereLocality.HOME) { onAdd(null, CustomStart.COMPUTER) }
		is WhereFilter.GetRow.Server -> if (row.custom) {
			// Custom servers match a provider by id equal to the row's name; non-custom rows match
			// a preset by lowercased name instead.
			providers.find { it.id == row.name }
				?.let { provider ->
					val count = shown.trailing
					// With a filter ticked the trailing count is shown; otherwise the provider's browse caption.
					val subtitle = if (count != null && filterState.value.isNotEmpty()) "$count models on this setup" else policy.browseCaption(provider)
					// The trailing count is ignored unless at least one browser filter is ticked,
					// even when present.
					AddRow("browse ${policy.browseName(provider)}", subtitle, WhereLocality.CLOUD, Icons.Filled.Search) { onBrowse(provider.id) }
				}
		} else Provider.presets.find { it.name.lowercase(Locale.ROOT) == row.name }
			?.let { preset -> PresetRow(preset, providers, policy::hasKey, shown.trailing, { name, _ -> onPreset(name) }, onBrowse) }
		WhereFilter.GetRow.AddCloudKey -> AddRow("add a cloud key", "configures an api key for any provider",
			WhereLocality.CLOUD, leadingGlyph = { KeyIcon(16.dp) }) {
			onAdd(null, CustomStart.CLOUD_KEY)
		}
	}
	}
}

// Footer text for the chosen locality filter; null when no filter is picked.
fun filterFooter(filter: WhereLocality?, networkSatisfied: Boolean): String? = when {
	// Being offline outranks any filter, so this footer shows even when no filter is picked; null
	// comes back only when online with no filter.
	!networkSatisfied -> "offline — only on-device setups can answer until you're back on a network."
	filter == null -> null
	else -> when (filter) {
		WhereLocality.HOME -> "stays on your machines — laptop, desktop, or home server."
		WhereLocality.PHONE -> "runs entirely on this device. no key; nothing leaves the phone unless web search is on."
		WhereLocality.CLOUD -> "runs on someone else's hardware. each row says whether it's end-to-end encrypted."
	}
}

// ── shared little widgets ─────────────────────────────────────────────────────────────

/** Section header: a title-medium section label with an adjustable top padding. */
@Composable internal fun SectionHeader(title: String, topPadding: Dp = 20.dp) =
	SectionLabel(title, style = MaterialTheme.typography.titleMedium, topPadding = topPadding)

@Composable internal fun Caption(text: String) = GroupFooter(text)

/**
 * Renders one row with an optional overflow menu. The caller owns the menu's open state through
 * open and setOpen. An empty menu gets no "more" button, so nothing in the row can open it.
 */
@Composable
private fun WhereRowBody(
    title: String,
    caption: String?,
    captionWarns: Boolean,
    trailingText: String?,
    progress: Double?,
    onCancel: () -> Unit,
    isSelected: Boolean,
    e2ee: Boolean,
    onClick: () -> Unit,
    menu: List<Pair<String, () -> Unit>>,
    titleColor: Color,
    glyph: ImageVector?,
    tint: Color,
    chevron: Boolean,
    download: Boolean,
    isFirstRunRow: Boolean,
    leadingGlyph: (@Composable () -> Unit)?,
    locality: WhereLocality?,
    open: Boolean,
    setOpen: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column {
        // The Box holds the row and the DropdownMenu together so the menu is anchored to this row.
        Box {
            // The title and caption are shown lowercased. The chevron uses the tertiary tint only
            // on a first-run row.
            InsetRow(
                title = title.lowercase(),
                // The caption gives way to the progress bar while a download runs.
                subtitle = if (progress != null) null else caption?.lowercase(),
                modifier = modifier,
                onClick = onClick,
                titleColor = titleColor,
                subtitleColor = if (captionWarns) GaldatorColors.orange else GaldatorColors.secondaryLabel,
                subtitleWeight = FontWeight.SemiBold,
                leading = {
                    if (leadingGlyph != null) {
                        // Leading slot precedence is leadingGlyph, then glyph, then the locality
                        // glyph. If all three are null, the slot stays empty.
                        leadingGlyph()
                    } else if (glyph != null) {
                        Icon(glyph, contentDescription = null,
                            modifier = Modifier.size(20.dp), tint = tint)
                    } else {
                        locality?.let { LocalityGlyph(it, tint) }
                    }
                },
                trailing = {
                    if (trailingText != null) {
                        // Trailing items are independent and can appear together, in this order:
                        // text, cancel, check, download.
                        Text(trailingText, color = GaldatorColors.secondaryLabel,
                            style = MaterialTheme.typography.bodySmall)
                    }
                    if (progress != null) {
                        // Cancel control for the running download.
                        Box(
                            modifier = Modifier.size(32.dp).clickable(onClick = onCancel)
                                .semantics { contentDescription = "cancel download" },
                            contentAlignment = Alignment.Center,
                        ) {
                            // The 32dp box is the touch target, which is larger than the visible
                            // 18dp circle.
                            Box(
                                modifier = Modifier.size(18.dp).background(GaldatorColors.tertiaryLabel, CircleShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                // This icon has no description because the enclosing box already
                                // announces "cancel download".
                                Icon(Icons.Filled.Close, contentDescription = null,
                                    modifier = Modifier.size(12.dp), tint = GaldatorColors.groupedCard)
                            }
                        }
                    }
                    if (isSelected) {
                        Icon(Icons.Filled.Check, contentDescription = "selected",
                            modifier = Modifier.size(18.dp), tint = GaldatorColors.tint)
                    }
                    if (download) {
                        // This box exists only to give the glyph a "download" description.
                        Box(
                            modifier = Modifier.semantics { contentDescription = "download" },
                        ) { DownloadGlyph(GaldatorColors.tint, size = 22.dp) }
                    }
                },
                showsChevron = chevron,
                chevronTint = if (chevron && isFirstRunRow) GaldatorColors.tertiaryLabel else GaldatorColors.tint,
                onMorePressed = if (menu.isNotEmpty()) ({ setOpen(true) }) else null,
                shieldContent = if (e2ee) ({ SlidersGlyph(tint = Color(0xFF43A047), side = 22.dp) }) else null,
            )
            DropdownMenu(expanded = open, onDismissRequest = { setOpen(false) }) {
                // The menu closes before the action runs, so it is already closed if the action
                // changes or throws.
                menu.forEach { (label, action) ->
                    DropdownMenuItem(text = { Text(label) }, onClick = { setOpen(false); action() })
                }
            }
        }
        // Download progress bar under the row.
        if (progress != null) {
            // Progress is a fraction, so 0.25 fills a quarter of the bar. Whenever it is non-null,
            // the caption is hidden.
            LinearProgressIndicator(
                progress = { progress.toFloat() },
                modifier = Modifier.fillMaxWidth().padding(start = 52.dp, end = 16.dp, bottom = 10.dp),
                color = GaldatorColors.tint,
                trackColor = GaldatorColors.fill,
            )
        }
    }
}

/** ADD row: a tinted action row; the chevron flag turns on both drill and arrow. */
@Composable
internal fun AddRow(
    label: String,
    caption: String,
    locality: WhereLocality,
    glyph: ImageVector? = null,
    chevron: Boolean = false,
    leadingGlyph: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) = WhereRowView(label, caption, locality, glyphTint = GaldatorColors.tint, // an ADD row always uses the tint register
    icon = glyph, onClick = onClick, drill = chevron, arrow = chevron, leading = leadingGlyph)

/** ADD a MODEL row for a provider — `+` + "add a model to …", a tinted action that pulls a model onto this
 *  machine. Hands the provider id up. */
@Composable
private fun PullRow(policy: WhereGetPolicy, p: Provider, onDownload: (String) -> Unit) = WhereRowView(
    "add a model to ${policy.browseName(p)}",
    "pulls it onto the machine — it appears above when it lands", WhereLocality.HOME,
    onClick = { onDownload(p.id) }, glyphTint = GaldatorColors.tint,
    drill = true, leading = { Text("+") },
)

// The filter row shows a count label, a dropdown trigger and a menu of
// checkable show-only filters.

@Composable
internal fun FilterRow(
    count: String?,
    control: String,
    showOnly: Set<ModelBrowserQuery.Filter>,
    onChange: (Set<ModelBrowserQuery.Filter>) -> Unit,
) {
    // The control opens a dropdown where each row toggles one show-only filter
    // on or off; the box keeps the menu anchored to its trigger. The count label
    // sits left of the control.
    var open by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .heightIn(min = 44.dp)
            .testTag("where.filter"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null count shows as empty text. The weight takes the leftover width, so the control
        // sits at the right edge.
        Text(
            count ?: "", style = MaterialTheme.typography.bodyMedium,
            color = GaldatorColors.secondaryLabel,
            modifier = Modifier.weight(1f).testTag("where.filter.count"),
        )
        Box(contentAlignment = Alignment.TopStart) {
            // Bold tint marks that at least one filter is on.
            Text(
                "≡ $control ⌄", style = MaterialTheme.typography.bodyMedium.copy(
                    fontWeight = if (showOnly.isNotEmpty()) {
                        FontWeight.SemiBold
                    } else {
                        FontWeight.Normal
                    },
                ),
                color = if (showOnly.isNotEmpty()) {
                    GaldatorColors.tint
                } else {
                    GaldatorColors.secondaryLabel
                },
                modifier = Modifier
                    .clickable { open = true }
                    .padding(vertical = 10.dp)
                    .testTag("where.filter.control"),
            )
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                Text(
                    "show only", style = MaterialTheme.typography.labelSmall,
                    color = GaldatorColors.secondaryLabel,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                )
                // Only offered filters get rows. A filter in showOnly that is not offered still
                // makes the control look active, but it cannot be unchecked here.
                WhereFilter.offered.forEach { filter ->
                    val on = filter in showOnly
                    // Clicking never sets open to false, so the menu stays open and several
                    // filters can be toggled in one visit. Each click hands the parent a new set;
                    // nothing shows as checked until the parent passes that set back in as
                    // showOnly. Test tags are built from summary, so offered filters need distinct
                    // summaries to be told apart.
                    DropdownMenuItem(
                        text = { Text((if (on) "✓ " else "   ") + filter.label) },
                        onClick = { onChange(if (on) showOnly - filter else showOnly + filter) },
                        modifier = Modifier.testTag("where.filter.${filter.summary}"),
                    )
                }
            }
        }
    }
}

/** On-device model download, styled like the Where rows: the model name, the
 *  metadata footnote, and the size or download progress as the trailing word. */
@Composable
private fun DownloadRow(
    model: LocalModel,
    fraction: Double?,
    failure: String?,
    totalMemBytes: Long,
    onStart: (LocalModel) -> Unit,
    onCancel: (String) -> Unit,
    parked: Boolean = false,
) {
    // Without a failure, an idle row warns when the model may not fit in memory.
    val warning = failure
        ?: if (fraction == null && LocalMemory.belowFloor(model, totalMemBytes)) "may not fit in memory on this device" else null
    // Percentages truncate, so a fraction of 0.426 shows "downloading 42%". A failure also sets
    // danger, not just the memory warning.
    WhereRowView(
        modelName = model.displayName,
        caption = WhereProviderPresentation.metadataRun(model.blurb, warning),
        locality = WhereLocality.PHONE,
        danger = warning != null,
        trailing = if (fraction == null) model.sizeLabel.lowercase() else {
            // A queued download says so instead of showing a frozen percentage.
            if (parked) "waiting for wi-fi" else "downloading ${(fraction * 100).toInt()}%"
        },
        fraction = fraction,
        onCancel = { onCancel(model.id) },
        // Starting is ignored while a download runs.
        onCommit = { if (fraction == null) onStart(model) },
        canDownload = fraction == null,
    )
}

/** One catalog row: name, preset caption and place glyph. A tap opens the
 *  connected provider when it already has a key, otherwise it starts adding it. */
@Composable
private fun PresetRow(
    preset: Provider,
    providers: List<Provider>,
    hasKey: (Provider) -> Boolean,
    trailing: String?,
    onAddPlace: (String, AddEditProviderModel.CustomStart?) -> Unit,
    onBrowse: (String) -> Unit,
) {
    // Presets match saved providers by endpoint, not by name; the key check uses the saved
    // provider when there is one.
    val existing = providers.firstOrNull { it.sameEndpoint(preset) }
    val connected = hasKey(existing ?: preset)
    // A fixed-answer service is only offered while no matching provider exists.
    if (preset.isFixedAnswerService) {
        if (existing == null) {
            WhereRowView(
                modelName = preset.name.lowercase(),
                caption = WhereProviderPresentation.presetCaption(preset),
                locality = WhereLocality.CLOUD,
                trailing = trailing,
                onCommit = { onAddPlace(preset.name, null) },
                fixedAnswer = GaldatorColors.tint,
                showsFeature = true,
                modifier = Modifier.testTag("where.preset.${preset.name.lowercase()}"),
            )
        }
        // Fixed-answer presets never reach the regular row below, so once a matching provider
        // exists the preset is hidden entirely.
        return
    }
    WhereRowView(
        modelName = preset.name.lowercase(),
        caption = WhereProviderPresentation.presetCaption(preset),
        locality = WhereLocality.CLOUD,
        trailing = trailing,
        onCommit = {
            if (connected) onBrowse((existing ?: preset).id) else onAddPlace(preset.name, null)
        },
        fixedAnswer = GaldatorColors.tint,
        showsFeature = true,
        verifiedBadge = preset.claimsEndToEndEncryption,
        modifier = Modifier.testTag("where.preset.${preset.name.lowercase()}"),
    )
}

// MARK: - Thinking (reasoning) preference

/**
 * The "Thinking" row on the account page. The value word sits beside the title
 * when both fit on one line; otherwise the bar decides the layout from its
 * [ReasoningUi.Bar.trailing].
 */
@Composable
internal fun ReasoningBar(bar: ReasoningUi.Bar, onOpen: () -> Unit) {
    // BoxWithConstraints supplies the maxWidth that the fit test compares against.
    BoxWithConstraints {
        val style = MaterialTheme.typography.bodyLarge
        val measurer = rememberTextMeasurer()
        val density = LocalDensity.current
        // The value sits beside the title only if both measured single-line widths plus a fixed
        // 76dp fit in maxWidth. Example: title 60px, value 80px, 76dp at density 2 gives 152px, so
        // 292px fits in a 320px row.
        val layout = bar.trailing(
            measurer.measure(bar.title, style, softWrap = false).size.width +
                measurer.measure(bar.value, style, softWrap = false).size.width +
                with(density) { 76.dp.roundToPx() } <= constraints.maxWidth
        )
        // With no value in the layout, the row gets no trailing slot at all.
        val trailing: (@Composable RowScope.() -> Unit)? = layout.value?.let { value ->
            {
                Text(
                    value,
                    color = GaldatorColors.secondaryLabel,
                    softWrap = false,
                    maxLines = 1,
                    style = style,
                )
            }
        }
        InsetRow(
            title = bar.title,
            subtitle = layout.subtitle,
            modifier = Modifier.testTag("where.reasoning"),
            onClick = onOpen,
            trailing = trailing,
            chevron = true,
        )
    }
}

/**
 * The thinking-level page: a back header and one row per level, the current
 * level marked with a check.
 */
@Composable
internal fun ReasoningLevelsPage(
    ui: ReasoningUi,
    onPick: (String) -> Unit,
    onBack: () -> Unit,
) {
    GroupedPage(
        header = { BackBar(onBack = onBack) },
    ) {
        ReasoningLevelsPageContent(ui, onPick)
    }
}

// The reasoning-levels picker page.
@Composable
private fun ReasoningLevelsNavBar(onBack: () -> Unit) {
    NavBar(
        title = "reasoning",
        leading = { BackButton(onBack) },
    )
}

@Composable
private fun ColumnScope.ReasoningLevelsPageContent(ui: ReasoningUi, onPick: (String) -> Unit) {
    // The model section label appears only when ui.bar is non-null.
    ui.bar?.let { SectionLabel(it.model) }
    InsetGroup {
        // Disabled levels get a null onClick so the row cannot be tapped, and are marked disabled
        // in semantics so accessibility services report them that way. Every row but the last
        // draws a divider, and each carries a test tag built from its level value.
        ui.levels.forEachIndexed { i, lvl ->
            InsetRow(
                label = lvl.label,
                onClick = if (lvl.enabled) {{ onPick(lvl.level) }} else null,
                labelColor = if (lvl.enabled) GaldatorColors.label else GaldatorColors.tertiaryLabel,
                modifier = Modifier
                    .testTag("reasoning.level.${lvl.level}")
                    .semantics { if (!lvl.enabled) disabled() },
                showDivider = i < ui.levels.lastIndex,
                // Check mark only on the picked level.
                trailing = {
                    if (lvl.picked) {
                        Icon(
                            Icons.Filled.Check, contentDescription = "selected",
                            modifier = Modifier.size(20.dp), tint = GaldatorColors.tint,
                        )
                    }
                },
            )
        }
    }
    // Footers follow the group in list order, and nothing is drawn when the list is empty.
    ui.levelsFooter.forEach { GroupFooter(it) }
}

/**
 * Writing state.value recomposes whatever reads that state.
 */
internal fun setWhereText(state: MutableState<String>, v: String) { state.value = v }
private fun setWhereLocality(state: MutableState<WhereLocality>, v: WhereLocality) { state.value = v }
private fun setWhereFilters(state: MutableState<Set<ModelBrowserQuery.Filter>>, v: Set<ModelBrowserQuery.Filter>) { state.value = v }
private fun <T> setWhereSheetFilters(state: MutableState<Set<T>>, v: Set<T>) { state.value = v }
private fun whereSheetLocality(state: MutableState<WhereLocality>): WhereLocality? = state.value
private fun setWhereEquipped(state: MutableState<Equipped>, v: Equipped) { state.value = v }
private fun setWhereModel(state: MutableState<LocalModel?>, v: LocalModel?) { state.value = v }
private fun setWhereEquippedOther(state: MutableState<Equipped?>, v: Equipped?) { state.value = v }

/** A title and a message, with an optional tappable [action] line that calls [onAction]. */
@Composable
fun Banner(title: String, message: String, action: String? = null, onAction: () -> Unit = {}) {
    Surface {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(message, color = GaldatorColors.secondaryLabel, style = MaterialTheme.typography.bodySmall)
            // A null action hides the line, so onAction can't be triggered from this banner.
            if (action != null) {
                Text(
                    action,
                    modifier = Modifier.padding(top = 6.dp).clickable(onClick = onAction),
                    color = GaldatorColors.tint,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }
    }
}

// ---- Widgets ---------------------------------------------------------------------------

/** A row card that carries its own actions: a [download] glyph, a checkmark when
 *  [isSelected], [e2ee] marking, download [progress], AND long-press/⋯ [menu] items.
 *  [glyph] shows in the leading icon slot; [leadingGlyph], when given, is the slot's
 *  content. Without [glyphTint], the tint follows [locality]. With [swipe], the row
 *  gets a trailing swipe action. */
@Composable
private fun WhereRowView(title: String, caption: String?, locality: WhereLocality? = null, captionWarns: Boolean = false, trailingText: String? = null, progress: Double? = null, onCancel: () -> Unit = {}, isSelected: Boolean = false, e2ee: Boolean = false, onClick: (() -> Unit), menu: List<Pair<String, () -> Unit>> = emptyList(), titleColor: Color = GaldatorColors.label, glyph: ImageVector? = null, glyphTint: Color? = null, chevron: Boolean = false, download: Boolean = false, isFirstRunRow: Boolean = false, leadingGlyph: (@Composable (() -> Unit))? = null, swipe: Pair<String, () -> Unit>? = null, modifier: Modifier = Modifier, ) {
    // The open state lives here rather than in WhereRowBody, which gets only the current value and
    // a setter. remember keeps it across recompositions, and it starts closed whenever the row
    // enters composition.
    val swipeOpen = remember { mutableStateOf(false) }
    // An explicit glyphTint always wins. Otherwise cloud and phone rows get the tint colour,
    // and any other locality, including null, falls back to secondaryLabel.
    val resolvedGlyphTint = glyphTint
        ?: (if (locality == WhereLocality.CLOUD || locality == WhereLocality.PHONE) GaldatorColors.tint else GaldatorColors.secondaryLabel)
    // The body is built as a lambda so the same content can either be wrapped by TrailingSwipe or
    // invoked directly.
    val row: @Composable () -> Unit = {
            WhereRowBody(
            title = title,
            caption = caption,
            captionWarns = captionWarns,
            trailingText = trailingText,
            progress = progress,
            onCancel = onCancel,
            isSelected = isSelected,
            e2ee = e2ee,
            onClick = onClick,
            menu = menu,
            titleColor = titleColor,
            glyph = glyph,
            tint = resolvedGlyphTint,
            chevron = chevron,
            download = download,
            isFirstRunRow = isFirstRunRow,
            leadingGlyph = leadingGlyph,
            locality = locality,
            open = swipeOpen.value,
            setOpen = { swipeOpen.value = it },
            modifier = modifier
        )
    }
    // The pair's first element is the label and its second the action. Without swipe, the row is
    // drawn bare.
    if (swipe != null) TrailingSwipe(swipe.first, swipe.second, content = row) else row()
}

/**
 * The same row for the callers that name its parts as the sheet's lists do: [primary] or
 * [modelName] for the title, [secondary] for the caption, [note] or [trailing] for the trailing
 * word, [fraction] for the progress, [current] for the check, [actions] (and [onDetail], as
 * "details") for the menu, [destruction] for the swipe, [onCommit] for the tap, [drill], [arrow] or
 * [showsFeature] for the chevron, [icon] and [leading] for the glyph, [fixedAnswer] for its tint
 * and [verifiedBadge] for the e2ee mark. A [warn]ing or [danger] caption is flagged; a [dimmed]
 * row greys its title.
 */
@Composable
private fun WhereRowView(
    title: String? = null,
    caption: String? = null,
    locality: WhereLocality? = null,
    primary: String? = null,
    modelName: String? = null,
    secondary: String? = null,
    labelColor: Color = GaldatorColors.label,
    warn: Boolean = false,
    danger: Boolean = false,
    note: String? = null,
    trailing: String? = null,
    progress: Double? = null,
    fraction: Double? = null,
    onCancel: () -> Unit = {},
    current: Boolean = false,
    dimmed: Boolean = false,
    actions: List<Pair<String, () -> Unit>> = emptyList(),
    onDetail: (() -> Unit)? = null,
    destruction: Pair<String, () -> Unit>? = null,
    onClick: (() -> Unit)? = null,
    onCommit: (() -> Unit)? = null,
    glyphTint: Color? = null,
    fixedAnswer: Color? = null,
    icon: ImageVector? = null,
    leading: (@Composable () -> Unit)? = null,
    drill: Boolean = false,
    arrow: Boolean = false,
    showsFeature: Boolean = false,
    canDownload: Boolean = false,
    verifiedBadge: Boolean = false,
    modifier: Modifier = Modifier,
) = WhereRowView(
    title = modelName ?: primary ?: title.orEmpty(),
    caption = secondary ?: caption,
    locality = locality,
    captionWarns = warn || danger,
    trailingText = note ?: trailing,
    progress = progress ?: fraction,
    onCancel = onCancel,
    isSelected = current,
    e2ee = verifiedBadge,
    onClick = onClick ?: onCommit ?: {},
    menu = actions + listOfNotNull(onDetail?.let { "details" to it }),
    titleColor = if (dimmed) GaldatorColors.secondaryLabel else labelColor,
    glyph = icon,
    glyphTint = glyphTint ?: fixedAnswer,
    chevron = drill || arrow || showsFeature,
    download = canDownload,
    leadingGlyph = leading,
    swipe = destruction,
    modifier = modifier,
)

// ── where-sheet sections ──────────────────────────────────────────────────────────────

/** The empty where list: the locality's glyph over [title] and [detail]; "all" shows the phone. */
@Composable
internal fun ComputerEmpty(title: String, detail: String, locality: WhereLocality?) =
    whereSheetContent(title, detail, remember(locality) { mutableStateOf(locality ?: WhereLocality.PHONE) })
