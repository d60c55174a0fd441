package ai.galdator.app

import ai.galdator.providers.AddEditProviderModel
import ai.galdator.providers.CellularDownloadGate
import ai.galdator.providers.CellularDownloadRequest
import ai.galdator.providers.DownloadNetwork
import ai.galdator.providers.Equipped
import ai.galdator.providers.LocalModel
import ai.galdator.providers.LocalModelCatalog
import ai.galdator.providers.ModelBrowserQuery
import ai.galdator.providers.OllamaDownloadCenter
import ai.galdator.providers.Provider
import ai.galdator.providers.TrustLabel
import ai.galdator.providers.WhereFilterSheet
import ai.galdator.providers.WhereGetPolicy
import ai.galdator.providers.WhereLocality
import ai.galdator.providers.WhereProviderPresentation
import ai.galdator.providers.WhereReadyRows
import ai.galdator.providers.WhereRecentEntry
import ai.galdator.providers.byteSizeLabel
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp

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
                choice.label to { onAnswerCellular(choice.lane) }
            },
            onDismiss = { onAnswerCellular(null) },
        )
    }

    // null = all localities.
    var scope by remember { mutableStateOf<WhereLocality?>(null) }
    // Seeded once from `initialShowOnly`. Later changes to that parameter are not picked up while
    // this stays composed.
    var showOnly by remember { mutableStateOf(initialShowOnly) }
    // The row armed for delete-from-server; null = closed.
    var serverDelete by remember { mutableStateOf<Equipped?>(null) }
    // The model whose on-device weights are armed for deletion; null = closed.
    var weightsDelete by remember { mutableStateOf<LocalModel?>(null) }
    // This also runs on first composition, so opening the sheet refreshes once even if
    // `refreshKey` never changes.
    LaunchedEffect(refreshKey) { onRefreshHome() }
    // Rebuilt on every recomposition from the current scope. Switching the scope re-filters the
    // rows.
    val policy = policyFor(scope)
    // The phone's own answer wins. The policy is asked only when `phoneWarm` returns null.
    val isWarm: (Equipped) -> Boolean = { equipped ->
        phoneWarm(equipped.provider) ?: policy.isWarm(equipped)
    }
    // This uses the same `isWarm` as the "warm" mark on each row, so the row order and the marks
    // cannot disagree.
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
        hasServerRow = { m -> downloads[m.id] != null && providers.any { it.localModelID == m.id } },
        imagesRefused = imagesRefused,
        phoneFits = phoneFits,
    )
    // The provider id whose row actions are showing; null = none.
    var actionsFor by remember { mutableStateOf<String?>(null) }
    // An empty filter set takes the plain browse route. Any filters are passed along with the
    // filtered route.
    val browse: (String) -> Unit = { id ->
        if (showOnly.isEmpty()) onBrowse(id) else onBrowseShowOnly(id, showOnly)
    }
    val recommended = WhereGetPolicy.recommendedPhoneModel(policy.catalog, totalMemBytes)
    // `recommended` may be null, for example when RAM is 0 (unknown). The first-run branch then
    // shows only "use a computer".
    val showsFirstRun = policy.showsFirstRun(problem != null, recommended)
    // null leads the list, so "all" is the first scope button.
    val scopeChoices = listOf(null) + WhereLocality.entries
    GroupedPage(
        header = { TextButton(onClick = onBack) { Text("back") } },
        spacing = 11.dp,
        banner = if (reasoningBar != null) {
            { ReasoningBar(reasoningBar, onOpenReasoning) }
        } else {
            null
        },
    ) {
        val view = LocalView.current
        // Keyed on `announce`, so it runs again only when the text changes. The same text is
        // spoken twice only if the owner resets it to null in between.
        LaunchedEffect(announce) {
            if (announce != null) {
                view.announceForAccessibility(announce)
                onAnnounced()
            }
        }
        mergeNotice?.let { notice ->
            Text(notice)
            TextButton(onClick = onDismissMergeNotice) { Text("ok") }
        }
        scopeChoices.forEach { choice ->
            val label = choice?.name?.lowercase() ?: "all"
            TextButton(onClick = { scope = choice }) {
                Text(if (choice == scope) "[$label]" else label)
            }
        }
        if (showOnly.isNotEmpty()) {
            // Cleared locally and echoed, so the owner's copy of the filters stays in step.
            TextButton(onClick = {
                showOnly = emptySet()
                onShowOnlyChange(emptySet())
            }) { Text("show all") }
        }
        // Already empty unless the network is up and the scope is all, as decided when the sheet
        // was built.
        sheet.recents.forEach { recent ->
            TextButton(onClick = { onActivateRecent(recent) }) { Text(recent.title) }
        }
        when {
            // A standing problem replaces both the first-run offer and the rows. The setup wall is
            // the only body shown.
            problem != null -> Text(problem)
            showsFirstRun -> {
                recommended?.let { model ->
                    if (phoneFits(model) && !installed(model)) {
                        TextButton(onClick = { onStartDownload(model) }) {
                            Text(
                                "get ${model.displayName} · ${downloadSizeLabel(model.sizeMB)}" +
                                    " · ${downloadEstimate(model.sizeMB)}",
                            )
                        }
                    }
                }
                TextButton(onClick = { onFirstRunPush(FirstRunPush.COMPUTER) }) { Text("use a computer") }
            }
            else -> sheetRows.forEach { equipped ->
                val provider = equipped.provider
                val marks = buildList {
                    if (provider.id == selectedId) add("in use")
                    if (isWarm(equipped)) add("warm")
                    if (readsImages(provider)) add("images")
                }
                TextButton(onClick = { onActivate(equipped) }) {
                    Text((listOf(WhereProviderPresentation.canonicalName(provider)) + marks).joinToString(" · "))
                }
                // A single id means that opening one row's actions closes any other. Tapping
                // "more" again on the open row closes it.
                TextButton(onClick = { actionsFor = if (actionsFor == provider.id) null else provider.id }) {
                    Text("more")
                }
                if (actionsFor == provider.id) {
                    TextButton(onClick = { onEdit(provider.id) }) {
                        Text(if (hasKey(provider)) "edit" else "set up a key")
                    }
                    TextButton(onClick = { browse(provider.id) }) { Text("browse") }
                    TextButton(onClick = { onUnequip(equipped) }) { Text("unequip") }
                    // The actions are closed before the confirm dialog is armed, so the row is
                    // back to normal when the dialog goes away.
                    TextButton(onClick = {
                        actionsFor = null
                        serverDelete = equipped
                    }) { Text("delete from machine") }
                }
            }
        }
        // This is hidden only when there is a problem and no providers, which leaves the setup
        // wall alone on the page.
        if (providers.isNotEmpty() || problem == null) {
            TextButton(onClick = { onAddPlace(null, AddEditProviderModel.CustomStart.CLOUD_KEY) }) {
                Text("add a place")
            }
        }
        pulls.forEach { pull ->
            Text(pull.modelID)
            // Retry needs the provider and model ids. Cancel uses the pull's own id.
            TextButton(onClick = { onRetryPull(pull.providerID, pull.modelID) }) { Text("retry") }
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
        policy.catalog.forEach { model ->
            when {
                installed(model) -> TextButton(onClick = { weightsDelete = model }) {
                    Text("delete ${model.displayName}")
                }
                // In-flight or failed downloads already have a line in the downloads list, so the
                // catalog offers nothing more for them here.
                model.id in downloads || model.id in downloadFailures -> Unit
                // An `availableMB` of 0 means unknown and does not block the offer. A model that
                // does not fit, or is larger than the known free space, gets no row at all.
                phoneFits(model) && (availableMB == 0 || model.sizeMB <= availableMB) ->
                    TextButton(onClick = { onStartDownload(model) }) {
                        Text(
                            "get ${model.displayName} · ${downloadSizeLabel(model.sizeMB)}" +
                                " · ${downloadEstimate(model.sizeMB)}",
                        )
                    }
            }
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
