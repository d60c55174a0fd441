package ai.galdator.app

import ai.galdator.app.imaging.CantSeeRoute
import ai.galdator.providers.Equipped
import ai.galdator.providers.LocalModel
import ai.galdator.providers.OllamaDownloadCenter
import ai.galdator.providers.Provider
import ai.galdator.providers.WhereFilterSheet
import ai.galdator.providers.WhereGetPolicy
import ai.galdator.providers.WhereLocality
import ai.galdator.providers.WhereProviderPresentation
import ai.galdator.providers.WhereRecentEntry
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Rows of the where-sheet "equipped" box: only models the sheet reports as ready or refused.
@Composable
private fun WhereEquippedRows(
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
private fun WhereRecentRows(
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
