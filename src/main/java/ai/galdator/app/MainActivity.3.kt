package ai.galdator.app

import ai.galdator.app.imaging.ShareIn
import ai.galdator.chat.AttachmentEntity
import ai.galdator.chat.MessageEntity
import ai.galdator.chat.ThreadEntity
import ai.galdator.chat.ThreadPreview
import ai.galdator.inference.GroundingSource
import ai.galdator.providers.CellularDownloadRequest
import ai.galdator.providers.KnownModel
import ai.galdator.providers.LocalModelDownloader
import ai.galdator.providers.ModelBrowserDoor
import ai.galdator.providers.ModelBrowserQuery
import ai.galdator.providers.OllamaDownloadCenter
import ai.galdator.providers.Provider
import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.CompletableDeferred

/** Resolves the open sheet and fills the panel — see [SheetPages]. */
@Composable
private fun sheetPagesContent(
    closing: Route?,
    last: Route?,
    route: MutableState<Route?>,
    onRouteChange: (Route) -> Unit,
    backPreview: BackPreview?,
    sheetBackPage: MutableState<Boolean>,
    sheetHeightPx: MutableState<Float>,
    sheetDragging: MutableState<Boolean>,
    sheetContent: @Composable (Route) -> Unit,
) {
    // Hidden from accessibility while [closing] is set.
    Box(modifier = Modifier.semantics { if (closing != null) hideFromAccessibility() }) {
        // Falls back to the sheet's own route when [last] is null.
        (last ?: route.value)?.let {
            // A page counts as pushed only while the sheet's back page is up and the back gesture
            // previews a page, not the whole sheet.
            SheetPages(
                route = it,
                onRouteChange = onRouteChange,
                pushed = sheetBackPage.value && backPreview == BackPreview.PAGE,
                restFraction = sheetHeightPx.value,
                snap = sheetDragging.value,
                content = { page -> sheetContent(page) },
            )
        }
    }
}


/**
 * Back inside the import flow cancels the import before leaving. Any other route goes straight to
 * its parent.
 */
private fun importBackAction(
    app: AppState,
    context: Context,
    route: MutableState<Route>,
    familiarOpener: MutableState<String>,
    parentRoute: MutableState<Route>,
) {
    // Only NearImport has work to abandon. Other routes have nothing to cancel on back.
    if (currentRoute(route) == Route.NearImport) {
        // The import is cancelled against the cache directory before leaving, and the result of
        // that cancel is passed on to leaveImport.
        leaveImport(familiarOpener, route, app.chatImport.cancel(context.cacheDir))
    } else {
        setRoute(route, parentRoute(parentRoute))
    }
}

/**
 * Writing floatValue keeps the value a primitive float, with no boxing on each update.
 */
private fun setFloat(mutableFloatState: MutableFloatState, v: Float) {
    mutableFloatState.floatValue = v
}

/**
 * This returns the value at the time of the call. The returned list does not follow later changes
 * to the state.
 */
private fun messageList(state: State<List<MessageEntity>>): List<MessageEntity> {
    val messages = state.value
    return messages
}

private fun attachmentList(state: State<List<AttachmentEntity>>): List<AttachmentEntity> {
    val all = state.value
    return all
}

/**
 * This replaces any earlier deferred without completing it, so a caller still awaiting the old one
 * is not resumed here.
 */
private fun setPendingUris(state: MutableState<CompletableDeferred<List<Uri>>?>, value: CompletableDeferred<List<Uri>>) {
    state.value = value
}

/**
 * This replaces any earlier deferred without completing it, so a caller still awaiting the old one
 * is not resumed here.
 */
private fun setPendingConfirm(state: MutableState<CompletableDeferred<Boolean>?>, value: CompletableDeferred<Boolean>) {
    state.value = value
}

private fun downloadList(state: State<List<OllamaDownloadCenter.Download>>): List<OllamaDownloadCenter.Download> {
    val downloads = state.value
    return downloads
}

private fun chatImportUi(state: State<ChatImportUi>): ChatImportUi {
    return state.value
}

private fun setRouteFromSheet(state: MutableState<Route?>, value: Route) {
    state.value = value
}

private fun setRouteFromImport(state: MutableState<Route?>, value: Route) {
    state.value = value
}

private fun setString(state: MutableState<String?>, value: String) {
    state.value = value
}

private fun setRoute(state: MutableState<Route>, value: Route) {
    state.value = value
}

private fun titleText(state: State<String>): String {
    return state.value
}

private fun exportArrival(
    arrivals: State<IncomingExport.Arrival?>
): IncomingExport.Arrival? {
  return arrivals.value
}

private fun exportDelete(state: State<ExportDelete?>): ExportDelete? {
    val deleting = state.value
    return deleting
}

private fun setShareDraft(state: MutableState<ShareIn.Draft?>, value: ShareIn.Draft) {
    state.value = value
}

private fun shareDraft(state: State<ShareIn.Draft?>): ShareIn.Draft? {
    val shared = state.value
    return shared
}

private fun setRouteFromBrowser(state: MutableState<Route?>, value: Route) {
    state.value = value
}

/**
 * This overwrites any pick not yet handled, so only the latest model and door pair stays pending.
 */
private fun setBrowserPick(
    pendingBrowserPull: MutableState<Pair<KnownModel, ModelBrowserDoor>?>,
    value: Pair<KnownModel, ModelBrowserDoor>,
) {
    pendingBrowserPull.value = value
}

/**
 * This does the same overwrite as setBrowserPick: a repeated pick replaces the pending pair and is
 * not queued.
 */
private fun setBrowserPickAgain(
    pendingBrowserPull: MutableState<Pair<KnownModel, ModelBrowserDoor>?>,
    value: Pair<KnownModel, ModelBrowserDoor>,
) {
    pendingBrowserPull.value = value
}

private fun threadsAndFlag(state: State<Pair<List<ThreadEntity>, Boolean>>): Pair<List<ThreadEntity>, Boolean> {
    return state.value
}

private fun threadsValue(state: State<List<ThreadEntity>>): List<ThreadEntity> {
    val threads = state.value
    return threads
}

private fun sheetProgress(state: State<Float>): Float {
    return state.value
}

private fun providerList(state: State<List<Provider>>): List<Provider> {
    val providers = state.value
    return providers
}

private fun subtitleText(state: State<String>): String {
    return state.value
}

private fun elapsedMillis(state: State<Long>): Long {
    return state.value
}

private fun hintText(state: State<String>): String {
        return state.value
    }

private fun totalBytes(state: State<Long>): Long {
    val bytes = state.value
    return bytes
}

private fun progressPercent(state: State<Int>): Int {
    val progress = state.value
    return progress
}

private fun updatedAtMillis(state: State<Long>): Long {
    val atMillis = state.value
    return atMillis
}

private fun isSearching(state: State<Boolean>): Boolean {
    return state.value
}

private fun errorText(state: State<String>): String {
    val error = state.value
    return error
}

private fun downloadQueue(state: State<List<OllamaDownloadCenter.Download>>): List<OllamaDownloadCenter.Download> {
    val queue = state.value
    return queue
}

private fun jobMap(state: State<Map<String, LocalModelDownloader.Job>>): Map<String, LocalModelDownloader.Job> {
    return state.value
}

/**
 * The set's type allows null, so a null entry is a legal member.
 */
private fun pendingIds(state: State<Set<String?>>): Set<String?> {
  return state.value
}

private fun cellularRequest(
    state: State<CellularDownloadRequest?>
): CellularDownloadRequest? {
  return state.value
}

/**
 * The set's type allows null, so a null entry is a legal member.
 */
private fun expandedIds(state: State<Set<String?>>): Set<String?> {
  return state.value
}

private fun labelMap(state: State<Map<String, String>>): Map<String, String> {
  return state.value
}

private fun setString2(state: MutableState<String?>, value: String) {
  state.value = value
}

private fun threadPreviews(state: State<List<ThreadPreview>>): List<ThreadPreview> {
  return state.value
}

private fun isOffline(state: State<Boolean>): Boolean {
        return state.value
    }

private fun selectedIndex(state: State<Int>): Int {
    return state.value
}

private fun isRecording(state: State<Boolean>): Boolean {
    return state.value
}

private fun setFilters(
    filters: MutableState<Set<ModelBrowserQuery.Filter>?>,
    value: Set<ModelBrowserQuery.Filter>,
) {
    filters.value = value
}

/**
 * Writing intValue keeps the value a primitive int, with no boxing on each update.
 */
private fun setIntValue(mutableIntState: MutableIntState, value: Int) {
    mutableIntState.intValue = value
}

private fun setSourcesFromChat(state: MutableState<List<GroundingSource>?>, value: List<GroundingSource>) {
    state.value = value
}

private fun setAttachSheet(state: MutableState<AttachSheetRequest?>, value: AttachSheetRequest) {
            state.value = value
        }

/**
 * Unlike setAttachSheet, this accepts null, which clears the pending request.
 */
private fun setAttachSheetDismiss(state: MutableState<AttachSheetRequest?>, value: AttachSheetRequest?) {
    state.value = value
}

private fun setSourcesFromSearch(state: MutableState<List<GroundingSource>?>, value: List<GroundingSource>) {
                state.value = value
            }
