/*
 * Hosts the app's root navigation in Compose. Root keeps the open thread id, the current Route and
 * a few saveable flags, and the screens wired in RootScreen move the app by writing those shared
 * states. Outside events arrive through three MutableStateFlow slots: a thread to open, an
 * exported chat and a shared draft. Root handles each one and then sets the slot back to null.
 * RootFrame draws the chat at the bottom and stacks sheets over it for the top route, its child
 * route, the model card, the web sources and the attach sheet, while predictive back walks up the
 * parentOf table. The private helpers below create threads, open search hits, build chat view
 * models, drive the turn service and decode or save images.
 */
package ai.galdator.app

import ai.galdator.app.imaging.ImageDecodeFrame
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import ai.galdator.app.imaging.ShareIn
import ai.galdator.chat.ChatRepository
import ai.galdator.chat.ThreadEntity
import ai.galdator.confidential.AuditIndex
import ai.galdator.inference.GroundingSource
import ai.galdator.providers.AddEditProviderModel
import ai.galdator.providers.KnownModel
import ai.galdator.providers.ModelBrowserDoor
import ai.galdator.providers.ModelBrowserQuery
import ai.galdator.providers.WhereLocality
import android.app.Activity
import android.content.ContextWrapper
import androidx.activity.BackEventCompat
import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import ai.galdator.app.imaging.ImportImageIngest
import ai.galdator.app.imaging.IsolatedImageDecoder
import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.runBlocking
import java.io.File
import java.io.InputStream
import ai.galdator.app.imaging.ImageClip
import ai.galdator.app.imaging.ImageShare
import ai.galdator.app.imaging.chooser
import ai.galdator.app.imaging.clipData
import ai.galdator.chat.ThreadPreview
import ai.galdator.confidential.EncryptedModelCTA
import ai.galdator.inference.LlmError
import ai.galdator.inference.ReasoningLevel
import ai.galdator.providers.CellularDownloadGate
import ai.galdator.providers.CellularDownloadRequest
import ai.galdator.providers.LocalModelCatalog
import ai.galdator.providers.LocalModelDownloader
import ai.galdator.providers.OllamaDownloadCenter
import ai.galdator.providers.PlacesKeysBadge
import ai.galdator.providers.Provider
import ai.galdator.providers.ProviderCapability
import ai.galdator.providers.ProviderHealing
import ai.galdator.providers.ProviderPresets
import ai.galdator.providers.WhereProviderPresentation
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberCoroutineScope
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import java.net.URI
import kotlinx.coroutines.CompletableDeferred
import ai.galdator.chat.search.ChatSearchResult
import ai.galdator.chat.search.TranscriptDeepLink
import ai.galdator.providers.Equipped
import ai.galdator.providers.WhereGetPolicy
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.lifecycle.viewmodel.CreationExtras
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.LocalConfiguration

/**
 * Root of the UI. The three MutableStateFlow parameters are one-slot mailboxes: a caller writes a
 * value, Root acts on it and writes null back. A null startRoute means no screen is chosen until
 * the thread list loads. When storeFailure is set, a dialog shows that text once.
 */
@Composable
internal fun Root(
    app: AppState,
    repo: ChatRepository,
    storeFailure: String? = null,
    startRoute: Route? = null,
    openThread: MutableStateFlow<String?> = remember { MutableStateFlow(null) },
    incomingExport: MutableStateFlow<IncomingExport.Arrival?> = remember { MutableStateFlow(null) },
    incomingShare: MutableStateFlow<ShareIn.Draft?> = remember { MutableStateFlow(null) },
) {
    // Which thread the chat belongs to, kept apart from the route.
    val currentThreadId = rememberSaveable { mutableStateOf<String?>(null) }
    // Bumped each time a new chat is started. RootScreen uses it with the thread id in
    // key(threadId, chatEpoch), so the chat subtree is rebuilt even when newChat hands back the
    // same thread id as before.
    val newChatCount = rememberSaveable { mutableStateOf(0) }
    // Null until the thread list has loaded and a chat has been picked.
    val route = rememberSaveable(stateSaver = RouteCodec.saver) { mutableStateOf(startRoute) }
    // The screen name given to JankScreenState is the encoded route up to its first colon, or the
    // whole encoding when it has no colon. It is "launch" while no route is set.
    JankScreenState(route.value?.let { RouteCodec.encode(it).substringBefore(':') } ?: "launch")
    // Passed to ChatScreen as focusTick. RootFrame sets it back to 0 whenever a non-chat route
    // covers the chat.
    val chatFocusTick = remember { mutableStateOf(0) }

    // A thread id handed in from outside opens that chat.
    val tappedThread by openThread.collectAsState()
    // Keyed on the delivered id, so each new id re-runs the effect. The run caused by writing null
    // back returns at once through the early return.
    LaunchedEffect(tappedThread) {
        // A null slot means nothing was handed in.
        val id = tappedThread ?: return@LaunchedEffect
        currentThreadId.value = id
        route.value = Route.Chat(id)
        // Clearing the slot lets the same thread id be handed in again later and still change the
        // value the effect is keyed on.
        openThread.value = null
    }

    val androidContext = LocalContext.current
    // Walks the ContextWrapper chain from the composition's context down to the first Activity.
    // The result is null when no Activity is found, and then the store-review request in
    // startNewChat is skipped.
    val activity = remember(androidContext) {
        generateSequence(androidContext) { (it as? ContextWrapper)?.baseContext }
            .firstOrNull { it is Activity } as? Activity
    }

    // An exported thread handed in from another app.
    val arrived by incomingExport.collectAsState()
    // Handles a chat export handed in from another app: receive it, reset the import runner, mark
    // the opener as an arrival, show the import screen and start the check.
    LaunchedEffect(arrived) {
        val a = arrived ?: return@LaunchedEffect
        // The slot is cleared before any work, so a recomposition during the import cannot process
        // the same arrival twice.
        incomingExport.value = null
        // IncomingExport.receive decides from the copy, the runner's busy flag and the cache
        // directory whether to go on. A false result leaves the route and the import runner as
        // they were.
        if (!IncomingExport.receive(a.copy, app.chatImport.isBusy, androidContext.cacheDir)) return@LaunchedEffect
        app.chatImport.dismiss()
        // The ARRIVAL opener makes importLeft return to the chat rather than to chats settings
        // once the import is left or done.
        app.chatImport.opened(ChatImportRunner.Opener.ARRIVAL)
        route.value = Route.NearImport
        // Starts the import check on the arrived stream, with the file details carried by the
        // arrival.
        checkImport(app, repo, androidContext, a.open, a.about)
    }

    val exportDelete by app.chatImport.exportDelete.collectAsState()
    // The runner's exportDelete state drives this alert. Its three callbacks delete the export,
    // keep it, or dismiss a failed deletion.
    ExportDeleteAlert(
        exportDelete,
        app.chatImport::deleteExport,
        app.chatImport::keepExport,
        app.chatImport::dismissDeleteFailure,
    )

    // A shared draft opens in a new chat.
    val sharedDraft = remember { mutableStateOf<ShareIn.Draft?>(null) }
    // A shared draft is moved out of its slot into sharedDraft, which survives until ChatScreen
    // dismisses it through onDismissDraft.
    val shared by incomingShare.collectAsState()
    LaunchedEffect(shared) {
        // A null slot means nothing was shared.
        val draft = shared ?: return@LaunchedEffect
        incomingShare.value = null
        sharedDraft.value = draft
        // The epoch bump comes before the route write, so the chat subtree rebuilds with the draft
        // even if newChat returns the current thread.
        newChatCount.value += 1
        // newChat blocks until the repository answers and also stores the thread id in
        // currentThreadId.
        route.value = Route.Chat(newChat(repo, currentThreadId))
    }
    // True while a place form was opened from the first-run push of the Where sheet. Passed to
    // RootScreen as firstRunForm. parentOf and the picker's back button read it to send back to
    // Where instead of the cloud places list.
    val showDraftHandoff = rememberSaveable { mutableStateOf(false) }
    // The route that opened the current place form, saved with the same codec as the route.
    // FormOpener turns it into the form's parent, and the effect further down clears it once no
    // place form is showing.
    val formOpener   = rememberSaveable(stateSaver = RouteCodec.saver) { mutableStateOf<Route?>(null) }

    // Set when ChatScreen opens a model card and set to null when the card sheet is dismissed. Its
    // visibility drives the model card sheet in themedRootContent.
    val recentModelPick = remember { mutableStateOf<Pair<KnownModel, ModelBrowserDoor>?>(null) }
    // Keeps the last pick so it is still there while its sheet closes.
    val lastModelPick = remember { mutableStateOf<Pair<KnownModel, ModelBrowserDoor>?>(null) }
    // Written during composition so that lastModelPick always holds the most recent non-null pick.
    // The card sheet draws from it while it slides away after recentModelPick goes null.
    recentModelPick.value?.let { lastModelPick.value = it }

    // Maps a route to the route that back leads to. The back handler, backPreview and the sheet
    // pages all use it. Null means there is nothing to go back to. For example, SystemPrompt leads
    // to ChatsSettings, then Settings, then the open chat through the else branch.
    val parentOf: (Route) -> Route? = { r ->
        when {
            // The cloud-key picker returns to Where during a first-run handoff, and otherwise to
            // the cloud list of managed places.
            r == Route.CloudKeyPicker -> if (showDraftHandoff.value) Route.Where else Route.PlacesManage(WhereLocality.CLOUD)
            // During a first-run handoff, an add form that began from a preset name or from the
            // CLOUD_KEY custom start goes back to the picker. For example, AddPlace(null,
            // COMPUTER) is neither, so it falls through to formParent.
            r is Route.AddPlace -> if (showDraftHandoff.value && (r.presetName != null || r.custom == AddEditProviderModel.CustomStart.CLOUD_KEY)) Route.CloudKeyPicker else formParent(formOpener)
            // Back from a chat is handled by the back handler, not here.
            r is Route.Chat -> null
            // Settings children
            r == Route.Appearance || r == Route.ChatsSettings
                || r == Route.Search || r == Route.Credits || r == Route.PlacesHub     -> Route.Settings
            // Chats settings children
            r == Route.SystemPrompt || r == Route.NearImport      -> Route.ChatsSettings
            // Each managed-places list, home or cloud, goes back to the places hub.
            r is Route.PlacesManage   -> Route.PlacesHub
            // An encrypted-only browse is reached from the Trust screen's call to action, so back
            // returns there rather than to Where.
            r is Route.Browse        ->
                if (r.encryptedOnly) Route.Trust
                else Route.Where
            // Edit forms use the stored opener, like add forms outside the first-run case.
            r is Route.EditPlace      -> formParent(formOpener)
            // Ollama download pages and the reasoning levels page are both reached from the Where
            // sheet.
            r is Route.Download       -> Route.Where
            r == Route.ReasoningLevels -> Route.Where
            // Anything else returns to the open chat, if there is one.
            else -> currentThreadId.value?.let { Route.Chat(it) }
        }
    }

    // Seeded only from the first storeFailure value. Once dismissed, the dialog stays hidden for
    // as long as Root stays composed.
    val showStoreFailure = remember { mutableStateOf(storeFailure != null) }
    if (showStoreFailure.value) {
        AlertDialog(
            onDismissRequest = { showStoreFailure.value = false },
            confirmButton = { dismissButton(showStoreFailure) },
            title = { Text("Storage problem") },
            text = { errorNotice(storeFailure) },
        )
    }

    // The second value turns true once the repository has delivered its first list.
    val threadsFlow = remember(repo) { repo.threads().map { it to true } }
    // Until the first list arrives the pair is (empty, false), so an empty repository can be told
    // apart from one that has not answered yet.
    val threadsLoaded by threadsFlow.collectAsState(initial = emptyList<ThreadEntity>() to false)
    // All threads, used for chat titles and for picking the most recent thread. The Threads screen
    // shows visibleThreads instead.
    val threads = threadsLoaded.first
    // A separate flow from the repository that feeds the thread list screen.
    val visibleThreads = repo.visibleThreads().collectAsState(initial = emptyList())
    // With no route yet, open the most recent thread, or a new chat when there is none.
    LaunchedEffect(threadsLoaded.second) {
        // Keyed on the loaded flag, so the effect runs when loading finishes. A route restored
        // from saved state or passed in as startRoute is never replaced.
        if (threadsLoaded.second && route.value == null) {
            // Picks the thread with the greatest timestamp. For example, with timestamps 10 and 30
            // the thread at 30 opens. With no threads, newChat creates one.
            currentThreadId.value = threads.maxByOrNull { it.timestamp }?.id ?: newChat(repo, currentThreadId)
            toChat(currentThreadId, route)
        }
    }

    val backProgress = remember { mutableStateOf(0f) }
    val backActive = remember { mutableStateOf(false) }
    val backFromRight = remember { mutableStateOf(false) }
    // Back is not intercepted before the first route is set, nor on the thread list.
    val backEnabled = route.value != null && route.value != Route.Threads
    // The progress flow finishes normally when the gesture commits. A cancelled gesture ends the
    // collect with a cancellation, which skips the navigation below, and the finally block still
    // resets the preview state.
    PredictiveBackHandler(backEnabled) { progress ->
        try {
            // Marks a gesture in progress for the sheet pages, which also read backProgress and
            // backFromRight.
            backActive.value = true
            progress.collect { event ->
                backProgress.value = event.progress
                // Records whether the swipe started at the right edge. The flag is passed down to
                // the sheet pages.
                backFromRight.value = event.swipeEdge == BackEventCompat.EDGE_RIGHT
            }
            // The import screen is left through cancel, which ends the import and reports the
            // opener that decides where to return.
            if (route.value == Route.NearImport) {
                // Leaving the import screen cancels the import.
                importLeft(currentThreadId, route, app.chatImport.cancel(androidContext.cacheDir))
            } else {
                val current = route.value
                // Back from a chat opens the thread list, because parentOf returns null for chats.
                if (current is Route.Chat) {
                    route.value = Route.Threads
                } else if (current != null) {
                    // A null parent leaves the route unchanged, so the gesture commits without
                    // moving.
                    parentOf(current)?.let { route.value = it }
                }
            }
        } finally {
            // Reset whatever way the gesture ends, so no half-scaled preview is left on screen.
            backActive.value = false
            backProgress.value = 0f
        }
    }
    // A smoothed copy of the raw progress. RootFrame uses it to scale the chat or move a sheet
    // that lies behind the one being swiped.
    val backAnim = animateFloatAsState(backProgress.value, label = "back")

    val providers = app.providers.collectAsState()
    val activeId = app.selectedId.collectAsState()
    val catalogRevision = app.catalogStore.revision.collectAsState()
    val configurationProblem = app.configProblem.collectAsState()
    // The selected provider, looked up by id. It is null when nothing is selected or the selected
    // id no longer matches any provider.
    val active = providers.value.firstOrNull { it.id == activeId.value }
    val sessionChanges by app.session.changes.collectAsState()
    val auditRevision by AuditIndex.shared.revision.collectAsState()
    val verifierTimedOut = remember { mutableStateOf(false) }
    // Re-read whenever the session reports a change.
    val attestation = remember(sessionChanges) { app.session.attestationState }
    // Each new attestation state restarts the timeout. VerifierTimeout gets a check for whether
    // the first record is still awaited, and a setter for the timed-out flag.
    LaunchedEffect(attestation) {
        VerifierTimeout.run({ app.session.awaitsFirstRecord }, { verifierTimedOut.value = it })
    }
    // Remembered per AppState, so TrustScreen and ChatScreen get the same lambda across
    // recompositions. It clears the timeout before asking for a fresh attestation.
    val retryVerifier: () -> Unit = remember(app) {
        {
            verifierTimedOut.value = false
            app.session.refreshAttestation()
        }
    }
    // Ticks once a minute so time-based trust text stays current.
    val minute = produceState(0L) {
        // Runs until Root leaves composition, which cancels the producer. The count itself only
        // serves as a key for the trust snapshot.
        while (true) {
            delay(60_000L)
            value += 1
        }
    }
    // Rebuilt when the session, the active provider, the audit index, the timeout flag or the
    // minute tick changes.
    val snapshot = remember(sessionChanges, active, auditRevision, verifierTimedOut.value, minute.value) {
        // Null without an active provider. The Trust route then sends the user back to the chat.
        active?.let { trustSnapshot(app.session, it, verifierTimedOut.value, AuditIndex.shared) }
    }
    // Reachability and merge-notice state for the Where sheet. The sheet's parameters call these
    // the Ollama network state and status.
    val network = app.network.isSatisfied.collectAsState()
    val mergeNotice = app.mergeNotice.collectAsState()
    val downloads = app.downloads.downloads.collectAsState()
    val localDownloads = app.localDownloads.jobs.collectAsState()
    val residentEngines = app.residentEngines.collectAsState()
    val pendingCellular = app.pendingCellularDownload.collectAsState()
    val localRunnable = app.localRunnable.collectAsState()
    // Keyed on the set of job ids, not on the jobs, so the runnable set is refreshed when a
    // download starts or ends but not on every progress update.
    LaunchedEffect(localDownloads.value.keys) { app.refreshLocalRunnable() }
    val localFailures = app.localDownloads.failures.collectAsState()
    // Holds the text of a failed delete-from-server until the Where sheet dismisses it.
    val failureShown = remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val previews = repo.previews().collectAsState(initial = emptyList())
    val developerMode = app.developerMode.collectAsState()
    val reasoningPicks by app.reasoningPicks.collectAsState()
    // The keys make this re-run when the provider, the developer mode, the stored reasoning picks
    // or the catalog changes, even though only the first two are passed in.
    val reasoningUi = remember(active, developerMode.value, reasoningPicks, catalogRevision.value) {
        app.reasoningUi(active, developerMode.value)
    }
    // Whether web grounding is on. Used for the chat's web-search chip, the search settings and
    // the grounding fallback flag.
    val groundingEnabled = app.groundingEnabled.collectAsState()

    // The chat drawn at the bottom of the root. Null until a thread id exists.
    val chatRoute = currentThreadId.value?.let { Route.Chat(it) }
    // The sheet shown at the top level, as decided by FormOpener from the route and the form
    // opener. sheetB further down is the child sheet stacked over it.
    val sheetA = FormOpener.sheetA(route.value, formOpener.value)
    val whereShowOnly = remember { mutableStateOf(emptySet<ModelBrowserQuery.Filter>()) }
    // The filters are cleared once no sheet is open.
    LaunchedEffect(sheetA == null) {
        // Clearing the filters here means a filter set while browsing, such as VISION from the
        // chat's find-image-model action, lasts only while some sheet is open.
        if (sheetA == null) whereShowOnly.value = emptySet()
    }
    val whereShowings = remember { mutableIntStateOf(0) }
    // Counts how often the Where sheet has been shown.
    LaunchedEffect(sheetA == Route.Where) {
        // Counts each time the Where sheet comes up. WhereSheet receives the count as refreshKey.
        if (sheetA == Route.Where) whereShowings.intValue += 1
    }
    // The form opener only matters while a place form is open.
    LaunchedEffect(route.value) {
        // Leaving both place forms drops the opener, so a later form cannot inherit a stale return
        // route.
        if (route.value !is Route.AddPlace && route.value !is Route.EditPlace) {
            formOpener.value = null
        }
    }
    // The child route stacked over sheetA. It is null when nothing sits on top.
    val sheetB = FormOpener.sheetB(route.value)
    // Decides which layer follows a back gesture: the chat, the top sheet or the child sheet.
    val preview = backPreview(route.value, sheetA, sheetB, parentOf)

    // One lambda draws any route. RootFrame calls it for the chat at the bottom, and the sheets
    // call it for their routes, so all of them share the same states and callbacks.
    val screen: @Composable (Route) -> Unit = { target ->
        RootScreen(
            target, currentThreadId, route, newChatCount, repo, app, activity, context, threads, active,
            reasoningUi, snapshot, retryVerifier, groundingEnabled, showDraftHandoff, catalogRevision,
            formOpener, androidContext, visibleThreads, previews, chatFocusTick, sharedDraft,
            localDownloads, recentModelPick, localRunnable, providers, developerMode, whereShowOnly,
            activeId, configurationProblem, residentEngines, network, mergeNotice, downloads,
            whereShowings, failureShown, localFailures, pendingCellular,
        )
    }
    WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    // Set through the sources presenter that RootFrame provides to the chat. Non-null means the
    // sources sheet is shown.
    val groundingSheet = remember { mutableStateOf<List<GroundingSource>?>(null) }
    val attachRequest = remember { mutableStateOf<AttachSheetRequest?>(null) }
    // Same pattern as the model pick: attachRequest decides visibility, and lastAttachRequest
    // keeps the content while the sheet closes.
    val lastAttachRequest = remember { mutableStateOf<AttachSheetRequest?>(null) }
    // Written during composition, so the anchor only ever holds the latest non-null request.
    attachRequest.value?.let { lastAttachRequest.value = it }
    val pendingGrounding = remember { mutableStateOf<List<GroundingSource>>(emptyList()) }
    // pendingGrounding keeps the last source list, so the sheet has content while it animates away
    // after groundingSheet turns null.
    groundingSheet.value?.let { pendingGrounding.value = it }

    // The constraints scope is passed down so the frame can size sheets to the space Root really
    // has.
    BoxWithConstraints(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        RootFrame(
            sheetA, preview, backAnim, sheetB, groundingSheet, attachRequest, screen, chatRoute, route,
            chatFocusTick, providers, currentThreadId, app, androidContext, formOpener, parentOf,
            backActive, backProgress, backFromRight, recentModelPick, lastModelPick, context,
            pendingGrounding, lastAttachRequest, this,
        )
    }
}

private fun threadIdOf(state: MutableState<String?>): String? = state.value

private fun countOf(state: MutableState<Int>): Int = state.value

private fun setCount(state: MutableState<Int>, i: Int) { state.value = i }

private fun routeOf(state: MutableState<Route>): Route = state.value

fun pageOf(state: MutableState<Int>): Int = state.value

fun setPage(state: MutableState<Int>, i: Int) { state.value = i }

/**
 * Runs the chat import check for [file]. The repository serves as the import store, images are
 * ingested only when the repository has attachment files, and oversized data spills into the
 * "import-spill" directory under the app cache.
 */
fun checkImport(
    state: AppState,
    repository: ChatRepository,
    context: Context,
    openStream: () -> InputStream,
    file: ImportFile,
    delete: (() -> Boolean)? = null,
) = state.chatImport.check(
    open = openStream,
    store = repository,
    images = repository.attachmentFiles?.let { ImportImageIngest(IsolatedImageDecoder(context), it) },
    spillDir = File(context.cacheDir, "import-spill"),
    about = file,
    delete = delete,
)

/** Opens the current thread, or the thread list when there is none. */
private fun toChat(threadId: MutableState<String?>, route: MutableState<Route?>) {
    val opened = threadIdOf(threadId)
    setRoute(
        route,
        if (opened != null) Route.Chat(opened) else Route.Threads,
    )
}

/**
 * Leaves the import: an [ChatImportRunner.Opener.ARRIVAL] goes back to the chat, any other
 * opener returns to the chats settings.
 */
internal fun importLeft(
    threadId: MutableState<String?>,
    route: MutableState<Route?>,
    opener: ChatImportRunner.Opener,
) {
    if (opener == ChatImportRunner.Opener.ARRIVAL) toChat(threadId, route) else setRoute(route, Route.ChatsSettings)
}

/**
 * Gets the current thread or creates a new one, and remembers its id. Blocks until the
 * repository answers.
 */
private fun newChat(repository: ChatRepository, state: MutableState<String?>): String {
    // Passes the current thread id and the time. The last lambda makes the id for a new thread
    // from the clock in milliseconds; at 1000 ms it would be "t-1000". runBlocking holds the
    // calling thread until the repository returns.
    val t = runBlocking { repository.newOrCurrentThread(threadIdOf(state), System.currentTimeMillis()) { "t-" + System.currentTimeMillis() } }
    // Stored so that later calls and the chat route refer to the same thread.
    setString(state, t)
    return t
}

private fun draftOf(state: MutableState<ShareIn.Draft>): ShareIn.Draft = state.value

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun currentRoute(state: MutableState<Route?>): Route? = state.value

/** The route a full-screen form returns to, as decided by [FormOpener]. */
internal fun formParent(state: MutableState<Route?>): Route = FormOpener.parent(currentRoute(state))

private fun pendingModel(state: MutableState<Pair<KnownModel, ModelBrowserDoor>?>): Pair<KnownModel, ModelBrowserDoor>? = state.value

private fun selectedModel(state: MutableState<Pair<KnownModel, ModelBrowserDoor>?>): Pair<KnownModel, ModelBrowserDoor>? = state.value

private fun isOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Composable
fun errorNotice(s: String?) {
    // A null failure text is shown as "unknown".
    Text("your chat history is still on this device — nothing was deleted — but this build couldn't open it, so it is running without history. error: " + (s ?: "unknown"))
}

@Composable
fun dismissButton(state: MutableState<Boolean>) {
    // The click lambda is remembered, so recomposition does not hand TextButton a new instance.
    TextButton(onClick = remember { { setOpen(state, false) } }) {
        Text("dismiss")
    }
}

private fun levelOf(state: MutableState<Float>): Float = state.value

fun setLevel(state: MutableState<Float>, f: Float) { state.value = f }

private fun isShown(state: MutableState<Boolean>): Boolean = state.value

private fun setShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isExpanded(state: MutableState<Boolean>): Boolean = state.value

fun setExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isConfirming(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirming(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** Closes the confirmation and asks the app state to verify again. */
private fun onReverify(state: AppState, state1: MutableState<Boolean>) {
    setConfirming(state1, false)
    state.reverify()
}

private fun queryOf(state: MutableState<String>): String = state.value

private fun filtersOf(state: MutableState<Set<ModelBrowserQuery.Filter>>): Set<ModelBrowserQuery.Filter> = state.value

private fun tabOf(state: MutableIntState): Int = state.intValue

// Draws the screen for the given route and wires the callbacks that screen needs.
@Composable
private fun RootScreen(
    current: Route?,
    chatId: MutableState<String?>,
    route: MutableState<Route?>,
    chatEpoch: MutableState<Int>,
    repository: ChatRepository,
    appState: AppState,
    activity: Activity?,
    context: Context,
    threads: List<ThreadEntity>,
    provider: Provider?,
    ui: ReasoningUi,
    snapshot: TrustSnapshot?,
    onRecheckTrust: () -> Unit,
    groundingEnabled: State<Boolean>,
    firstRunForm: MutableState<Boolean>,
    catalogTick: State<Long>,
    formRoute: MutableState<Route?>,
    hostContext: Context,
    visibleThreads: State<List<ThreadEntity>>,
    previews: State<List<ThreadPreview>>,
    chatFocus: MutableState<Int>,
    sharedDraft: MutableState<ShareIn.Draft?>,
    localJobs: State<Map<String, LocalModelDownloader.Job>>,
    modelCard: MutableState<Pair<KnownModel, ModelBrowserDoor>?>,
    installedLocal: State<Set<String>>,
    providers: State<List<Provider>>,
    showDetails: State<Boolean>,
    browseFilters: MutableState<Set<ModelBrowserQuery.Filter>>,
    activeId: State<String?>,
    problem: State<String?>,
    phoneWarmth: State<*>,
    ollamaReachable: State<Boolean>,
    ollamaStatus: State<String?>,
    ollamaDownloads: State<List<OllamaDownloadCenter.Download>>,
    whereTick: MutableIntState,
    equipNotice: MutableState<String?>,
    localErrors: State<Map<String, String>>,
    cellularRequest: State<CellularDownloadRequest?>,
) {
    // Wraps each screen in a trace section named after the route, so NavTrace output shows which
    // screen was drawn.
    NavTrace.section("screen:" + NavTrace.name(current)) {
        when (current) {
            // No route yet: the root draws no screen while the thread list loads.
            null -> Unit
            // Opening a thread sets both the thread id and the route, so the bottom chat and the
            // parent table agree.
            Route.Threads -> ThreadsScreen(
                threads = visibleThreads.value,
                onOpen = { id ->
                    chatId.value = id
                    route.value = Route.Chat(id)
                },
                onNew = { startNewChat(appState, chatEpoch, repository, chatId, route, activity) },
                onClose = { toChat(chatId, route) },
                hapticsEnabled = appState.settings.shouldPlayHaptics,
                onFallbackSearch = repository::fallbackThreadsMatching,
                onSearch = AppStateSearch(appState),
                onDelete = { id ->
                    appState.openChats[id]?.threadDeleted()
                    runBlocking { repository.delete(id) }
                    appState.forgetKeptConversations()
                    if (id == chatId.value) {
                        // The id is cleared first so newChat calls newOrCurrentThread with no
                        // current thread and does not hand back the deleted id.
                        chatId.value = null
                        // Deleting the open chat replaces it with a new one. Before that, the open
                        // view model is told of the delete, the repository delete completes and
                        // kept conversations are forgotten.
                        route.value = Route.Chat(newChat(repository, chatId))
                    }
                },
                previews = previews.value.associate { it.threadId to it.content },
                initialQuery = appState.listSearchMemory.query,
                onQueryChanged = { appState.listSearchMemory.query = it },
                freshOpen = appState.listSearchMemory.freshOpens,
                onOpenHit = { id, hit -> openSearchResult(appState, repository, chatId, route, id, hit) },
            )
            is Route.Chat -> key(current.threadId, chatEpoch.value) {
                // Keyed by thread id, so each thread keeps its own view model in the current
                // owner's store. The factory runs only when none exists for that key.
                val model: ChatViewModel = viewModel(key = current.threadId) {
                    createChatViewModel(repository, current, appState, this)
                }
                // The application context outlives the activity, so it is the one captured by the
                // turn callback, the decoder and the pickers.
                val appContext = context.applicationContext
                // The permission result is ignored. onTurnEnded launches this request at most once
                // per chat composition.
                val notificationPermission = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestPermission(),
                ) { }
                // Saveable, so the ask-once flag survives configuration changes for this chat.
                val askedPermission = rememberSaveable { mutableStateOf(false) }
                // Reassigned on each recomposition, so the view model always calls back with the
                // current launcher and route.
                model.onTurn = { background, outcome, text ->
                    onTurnEnded(appContext, notificationPermission, current, askedPermission, background, outcome, text)
                }
                // Null until the repository emits. The effect restores only when the message count
                // changes, so edits that keep the count do not restore again.
                val messages by repository.messages(current.threadId).collectAsState(null)
                LaunchedEffect(messages?.size) { messages?.let(model::restore) }
                val attachments by repository.attachments(current.threadId).collectAsState(emptyList())
                // Attachments are applied again when their list changes or the message count
                // changes, so images can match messages that arrived later.
                LaunchedEffect(attachments, messages?.size) { model.applyAttachments(attachments) }
                // Deep-link resolved here; ChatScreen scrolls on a known message.
                val target = remember(current.threadId) { appState.deepLink.consume(current.threadId) }
                // One decoder per chat composition, shared by the picker, the camera, pasted URIs
                // and data URLs.
                val decoder = remember { IsolatedImageDecoder(appContext) }
                // The picker action parks a CompletableDeferred here. The launcher's result
                // completes it.
                val pickWaiter = remember { mutableStateOf<CompletableDeferred<List<Uri>>?>(null) }
                // The system picker allows at most 10 items per pick.
                val pickMedia = rememberLauncherForActivityResult(
                    ActivityResultContracts.PickMultipleVisualMedia(10),
                ) { uris ->
                    pickWaiter.value?.complete(uris)
                    // Cleared after completing, so a later pick needs a new deferred.
                    pickWaiter.value = null
                }
                // The camera launcher follows the same pattern: its boolean saved result completes
                // the waiting deferred, and the slot is then cleared.
                val shotWaiter = remember { mutableStateOf<CompletableDeferred<Boolean>?>(null) }
                val takePicture = rememberLauncherForActivityResult(
                    ActivityResultContracts.TakePicture(),
                ) { saved ->
                    shotWaiter.value?.complete(saved)
                    // Cleared after completing, so a later shot needs a new deferred.
                    shotWaiter.value = null
                }
                // Checked once per chat composition. When no app handles the image-capture intent,
                // onCamera is null.
                val canCapture = remember {
                    Intent("android.media.action.IMAGE_CAPTURE").resolveActivity(context.packageManager) != null
                }
                val scope = rememberCoroutineScope()
                // Reading these state values here makes the chat recompose when the focus tick or
                // the shared draft changes.
                val focusTick = chatFocus.value
                val draft = sharedDraft.value
                // Remembered on the context, launcher and decoder, so the camera action stays
                // stable across recompositions.
                val onCamera = if (canCapture) {
                    remember(context, takePicture, decoder) { cameraCapture(context, takePicture, decoder, shotWaiter) }
                } else {
                    null
                }
                // A missing or blank thread title falls back to "chat".
                val title = threads.firstOrNull { it.id == current.threadId }?.title?.takeIf { it.isNotBlank() } ?: "chat"
                val modelLabel = provider?.let { WhereProviderPresentation.modelLabel(it) }
                val chipPlace = provider?.let { WhereProviderPresentation.chipPlace(it) }
                val locality = provider?.let { WhereLocality.of(it) }
                // Progress of a running download for the provider's local model. It is null when
                // the provider has no local model or no job is running.
                val downloadFraction = provider?.localModelID?.let { localJobs.value[it] }?.fraction
                // The label comes from the job's network and parked flags, so a download waiting
                // for the right network can say so.
                val waitingLabel = provider?.localModelID?.let { localJobs.value[it] }?.let { job ->
                    CellularDownloadGate.waitingLabel(job.network, job.parked)
                }
                // The model card is offered only when the provider names a model. A null provider
                // counts as empty, which also gives null.
                val onModelCard: (() -> Unit)? = if (!provider?.model.isNullOrEmpty()) {
                    { modelCard.value = appState.activeModelCard() }
                } else {
                    null
                }
                // A local model is offered for download only when it is neither downloading nor
                // installed. Providers without a local model id give false.
                val offerDownload = provider?.localModelID?.let { id ->
                    localJobs.value[id] == null && id !in installedLocal.value
                } ?: false
                // True when there is no provider, so no missing-key prompt shows. Keyed on the
                // route too, so the check runs again after returning from a form that may have
                // added a key.
                val hasKey = remember(provider, route.value) {
                    provider?.let { appState.credentials.hasCredential(it) } ?: true
                }
                // True only when the phone's images need a second download for this provider and
                // the provider's local job is not already running.
                val offerImageDownload = remember(provider, installedLocal.value, localJobs.value) {
                    provider != null && imageDownloadOffered(
                        appState.localImagesNeedSecondDownload(provider),
                        provider.localModelID?.let { localJobs.value[it] } != null,
                    )
                }
                // A local model that can see images, offered when the current one refuses them.
                val imageFallback = provider?.takeIf { appState.imagesRefused(it) }?.let { refused ->
                    providers.value.firstOrNull {
                        // The fallback is the first other local provider that can see images,
                        // taken in provider list order.
                        it.isLocal && it.id != refused.id && appState.canSeeImages(it)
                    }
                }
                // Pairs the fallback's label with an action that selects it. It is null when no
                // fallback exists.
                val imageSwitch = imageFallback?.let { local ->
                    WhereProviderPresentation.modelLabel(local) to { useLocalForImages(appState, local) }
                }
                // Most callbacks here only write the route or call AppState. The find-image-model
                // action sets the VISION filter before opening Where, so the sheet opens already
                // filtered to vision models.
                ChatScreen(
                    model = model,
                    title = title,
                    snapshot = snapshot,
                    focusTick = focusTick,
                    hasProvider = provider != null,
                    hasPlaces = providers.value.isNotEmpty(),
                    hasKey = hasKey,
                    onThreads = { route.value = Route.Threads },
                    onSettings = { route.value = Route.Settings },
                    onWhere = { route.value = Route.Where },
                    modelLabel = modelLabel,
                    chipPlace = chipPlace,
                    locality = locality,
                    downloadFraction = downloadFraction,
                    offerDownload = offerDownload,
                    waitingLabel = waitingLabel,
                    onModelCard = onModelCard,
                    onCopyModel = { provider?.model?.let { Clipboard.copy(context, it) } },
                    singleTurnOnly = provider != null && provider.answersSingleTurnOnly,
                    onTrust = { route.value = Route.Trust },
                    onRecheckTrust = onRecheckTrust,
                    showDetails = showDetails.value,
                    reasoningChip = ui.chipLevel,
                    shareDraft = draft,
                    onDismissDraft = { sharedDraft.value = null },
                    webSearchChip = webSearchChipState(provider != null, appState.hasBraveKey(), groundingEnabled.value),
                    onWebSearchChip = {
                        if (!appState.hasBraveKey()) {
                            // Without a Brave key the chip opens the search settings, where the
                            // key is entered, instead of toggling.
                            route.value = Route.Search
                        } else {
                            // With a key the chip toggles grounding.
                            appState.setGroundingEnabled(!groundingEnabled.value)
                        }
                    },
                    toolsSupported = provider?.modelSupportsTools != false,
                    offerImageDownload = offerImageDownload,
                    onImageDownload = { provider?.let { appState.startImageModelDownload(it) } },
                    errorRecovery = { e ->
                        val host = e.url?.let { url -> runCatching { URI(url).host }.getOrNull() }
                        ProviderPresets.consoleRecovery(
                            e.source is LlmError.Source.BraveGrounding,
                            host,
                            (e.source as? LlmError.Source.Provider)?.name,
                            provider,
                        )
                    },
                    onDisableWebSearch = {
                        appState.setGroundingEnabled(false)
                        model.disableWebSearchAndRetry()
                    },
                    groundingFallback = groundingEnabled.value && provider != null &&
                        ProviderCapability.BUILT_IN_GROUNDING !in provider.capabilities,
                    onCopy = { text -> Clipboard.copy(context, text) },
                    messageId = target?.messageID,
                    haptics = appState.settings.shouldPlayHaptics,
                    onPickPhotos = remember(pickMedia, appContext, decoder) {
                        // Remembered on the launcher, context and decoder, so the composer keeps
                        // one picker action.
                        photoPicker(pickMedia, pickWaiter, appContext, decoder)
                    },
                    onShareImage = { img ->
                        repository.attachmentFiles?.resolve(img.path)?.takeIf { it.isFile }?.let { file ->
                            val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
                            // The image is shared through a FileProvider uri under the package
                            // name plus ".files". A path that no longer resolves to a file does
                            // nothing.
                            context.startActivity(ImageShare.of(uri.toString(), img.mime).chooser())
                        }
                    },
                    onCopyImage = { img ->
                        repository.attachmentFiles?.resolve(img.path)?.takeIf { it.isFile }?.let { file ->
                            val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
                            // Copies the same FileProvider uri to the clipboard as clip data with
                            // the image's mime type.
                            Clipboard.copy(context, ImageClip.of(uri.toString(), img.mime).clipData())
                        }
                    },
                    onSaveImage = { img -> saveChatImage(repository, scope, context, img) },
                    onCamera = onCamera,
                    onOpenUri = remember(appContext, decoder) { uriDecoder(appContext, decoder) },
                    onDecode = remember(decoder) { imageDecoder(decoder) },
                    onFindImageModel = {
                        browseFilters.value = setOf(ModelBrowserQuery.Filter.VISION)
                        route.value = Route.Where
                    },
                    imagesRefused = provider != null && appState.imagesRefused(provider),
                    imageSwitch = imageSwitch,
                )
            }
            // Where sheet: picks a place and model, starts downloads and answers the cellular
            // prompt. Callbacks that activate a choice return to the chat.
            Route.Where -> {
                // Read here so the sheet recomposes when these change.
                phoneWarmth.value
                catalogTick.value
                appState.homeProbe.infoByProvider.collectAsState().value
                // True when any provider still needs the second image download, as judged by
                // LocalModelCatalog.
                val phoneReadsImages = LocalModelCatalog.phoneReadsImages(
                    providers.value.any { appState.localImagesNeedSecondDownload(it) },
                )
                // The leading arguments are positional and must stay in WhereSheet's parameter
                // order.
                WhereSheet(
                    { p -> appState.isPhoneWarm(p) },
                    { p -> appState.canSeeImages(p) },
                    providerImagesRefused(appState),
                    appState::localFit,
                    phoneReadsImages,
                    providers.value,
                    activeId.value,
                    problem.value,
                    appState::selectProvider,
                    {
                        // Dismissing a configuration problem also closes the sheet back to the
                        // chat.
                        appState.dismissProblem()
                        toChat(chatId, route)
                    },
                    providerHasKey(appState),
                    { id -> route.value = Route.Download(id) },
                    appState.recentlyUsed(),
                    { recent ->
                        appState.activateRecent(recent)
                        toChat(chatId, route)
                    },
                    { presetName, start ->
                        firstRunForm.value = false
                        // A normal add clears the first-run flag, so back from the form uses the
                        // stored opener.
                        route.value = Route.AddPlace(presetName, start)
                    },
                    { push ->
                        firstRunForm.value = true
                        // The first-run push sets the flag, then goes to the cloud-key picker or
                        // to a custom computer form.
                        route.value = if (push == FirstRunPush.CLOUD_KEY) {
                            Route.CloudKeyPicker
                        } else {
                            Route.AddPlace(null, AddEditProviderModel.CustomStart.COMPUTER)
                        }
                    },
                    { id -> route.value = Route.EditPlace(id) },
                    { id -> route.value = Route.Browse(id) },
                    { p, f -> appState.listCount(p, f) },
                    browseFilters.value,
                    { id, f -> route.value = Route.Browse(id, showOnly = f) },
                    { browseFilters.value = it },
                    reasoningBar = ui.bar,
                    onOpenReasoning = { route.value = Route.ReasoningLevels },
                    policyFor = { locality -> wherePolicy(appState, catalogTick, locality) },
                    networkSatisfied = ollamaReachable.value,
                    mergeNotice = ollamaStatus.value,
                    onDismissMergeNotice = dismissMergeNotice(appState),
                    pulls = ollamaDownloads.value,
                    onCancelPull = { appState.downloads.cancel(it) },
                    onActivate = { row ->
                        appState.activate(row.modelID, row.provider)
                        toChat(chatId, route)
                    },
                    onUnequip = { row -> appState.unequip(row.modelID, row.provider) },
                    onDeleteFromServer = { row -> askUnequip(appState, equipNotice, row) },
                    onRefreshHome = appState::refreshOllamaModels,
                    refreshKey = whereTick.intValue,
                    onRetryPull = { ref, base -> appState.downloads.start(ref, base) },
                    deleteFailure = equipNotice.value,
                    onDismissDeleteFailure = { equipNotice.value = null },
                    downloads = localJobs.value.mapValues { it.value.fraction },
                    downloadNames = localJobs.value.mapValues { it.value.model.displayName },
                    downloadFailures = localErrors.value,
                    onDeleteWeights = DeleteWeightsAction(appState),
                    installed = appState.localStorage::isInstalled,
                    installedBytesFor = { appState.localStorage.installedBytes(it.id) },
                    availableMB = appState.availableMBForUi(),
                    totalMemBytes = appState.totalMemBytes(),
                    onStartDownload = {
                        appState.startAndSelect(it)
                        if (appState.pendingCellularDownload.value == null) {
                            // When the download waits for a cellular answer, the sheet stays open
                            // so the prompt can show.
                            toChat(chatId, route)
                        }
                    },
                    onCancelDownload = { appState.localDownloads.cancel(it) },
                    localModelFor = appState::localModelFor,
                    cellularPrompt = cellularRequest.value,
                    onAnswerCellular = { network ->
                        appState.answerCellularDownload(network)
                        if (network != null) {
                            // Only a non-null network answer returns to the chat. A null answer
                            // keeps Where open.
                            toChat(chatId, route)
                        }
                    },
                    parkedDownloads = localJobs.value.filterValues { it.parked }.keys,
                )
            }
            // Reasoning levels need both a reasoning choice for the provider and a reasoning bar.
            Route.ReasoningLevels -> {
                val choice = provider?.let(appState::reasoningChoice)
                if (choice == null || ui.bar == null) {
                    // Without either, the route falls back to Where during composition.
                    route.value = Route.Where
                } else {
                    // Picking the control's default level stores null rather than the level. A
                    // non-default level is stored as picked.
                    ReasoningLevelsPage(
                        ui = ui,
                        onPick = { level ->
                            val control = choice.setup.control
                            choice.pick(level.takeIf { it != ReasoningLevel.defaultLevel(control) })
                        },
                        onBack = { route.value = Route.Where },
                    )
                }
            }
            is Route.AddPlace -> {
                // Keyed on the route value, so a new add route gets a fresh form model, while
                // recomposition of the same route keeps the typed input.
                val addModel = remember(current) {
                    AddEditProviderModel(
                        mode = AddEditProviderModel.Mode.Add,
                        startsCustom = current.custom != null,
                        customStart = current.custom ?: AddEditProviderModel.CustomStart.COMPUTER,
                        initialPreset = current.presetName?.let { name -> Provider.presets.firstOrNull { it.name == name } },
                    ).apply {
                        // The stores are attached after construction, before the screen first uses
                        // the model.
                        store = appState.providerStore
                        catalogStore = appState.catalogStore
                    }
                }
                // Back from a first-run form clears the flag and closes to the chat. Otherwise it
                // returns to the form's opener.
                AddEditProviderScreen(addModel, onBack = {
                    if (firstRunForm.value) {
                        firstRunForm.value = false
                        toChat(chatId, route)
                    } else {
                        route.value = formParent(formRoute)
                    }
                }, filters = browseFilters.value)
            }
            is Route.EditPlace -> {
                // The edited place is looked up by id in the current provider list.
                val place = providers.value.firstOrNull { it.id == current.providerId }
                // A place that no longer exists sends the route back to Where.
                if (place == null) {
                    route.value = Route.Where
                } else {
                    // Built once per edit route from the place found at that time.
                    val editModel = remember(current) {
                        AddEditProviderModel(mode = AddEditProviderModel.Mode.Edit(place)).apply {
                            store = appState.providerStore
                            catalogStore = appState.catalogStore
                        }
                    }
                    // Ollama downloads are collected here so the edit form shows live pull
                    // progress.
                    val downloads by appState.downloads.downloads.collectAsState()
                    AddEditProviderScreen(
                        editModel,
                        onBack = { route.value = formParent(formRoute) },
                        onDownload = { route.value = Route.Download(place.id) },
                        downloads = downloads,
                        onCancelDownload = { appState.downloads.cancel(it) },
                        filters = browseFilters.value,
                    )
                }
            }
            // Trust screen: shows the trust snapshot and offers a call to action about encrypted
            // models.
            Route.Trust -> {
                // Runs once each time the Trust route enters composition.
                LaunchedEffect(Unit) { appState.refreshTrust() }
                // No snapshot means no active provider, so the route goes back to the chat.
                if (snapshot == null) {
                    toChat(chatId, route)
                } else {
                    val localContext = LocalContext.current
                    // Recomputed when providers or the route change.
                    val cta = remember(providers.value, route.value) {
                        // The provider handed to the call to action comes from ProviderHealing,
                        // given all providers and the active id.
                        val nearAI = ProviderHealing.nearAIProvider(providers.value, activeId.value)
                        // The call to action also learns whether that provider's credential facts
                        // report byID. A missing provider gives false.
                        EncryptedModelCTA.resolve(nearAI, nearAI != null && appState.credentials.facts(nearAI).byID)
                    }
                    TrustScreen(
                        snapshot,
                        { toChat(chatId, route) },
                        onRecheckTrust,
                        { script ->
                            localContext.getSystemService(ClipboardManager::class.java)
                                ?.setPrimaryClip(ClipData.newPlainText("galdator_verify.py", script))
                        },
                        cta,
                        { picked ->
                            val next: Route = when (picked) {
                                is EncryptedModelCTA.SwitchToNearAI ->
                                    Route.Browse(picked.provider.id, encryptedOnly = true)
                                is EncryptedModelCTA.AddNearAIKey -> {
                                    // The opener is set to Trust so back from the add or edit form
                                    // returns here.
                                    formRoute.value = Route.Trust
                                    picked.existing?.let { Route.EditPlace(it.id) }
                                        ?: Route.AddPlace(Provider.nearAI.name, null)
                                }
                            }
                            // Switching opens an encrypted-only browse of that provider. Adding a
                            // key edits the existing place when there is one, and otherwise adds
                            // the preset by name.
                            route.value = next
                        },
                    )
                }
            }
            // Settings root. Every child page comes back here, and back from the root closes to
            // the chat.
            Route.Settings -> SettingsRootScreen(
                managedCount = WhereLocality.managed(providers.value).size,
                developerMode = showDetails.value,
                onSetDeveloperMode = SetDeveloperModeAction(appState),
                onOpenAppearance = { route.value = Route.Appearance },
                onOpenChats = { route.value = Route.ChatsSettings },
                onOpenSearch = { route.value = Route.Search },
                onOpenPlaces = { route.value = Route.PlacesHub },
                onOpenCredits = { route.value = Route.Credits },
                onBack = { toChat(chatId, route) },
            )
            // Appearance settings, with back to the settings root.
            Route.Appearance -> AppearanceSettingsScreen(
                settings = appState.settings,
                onBack = { route.value = Route.Settings },
            )
            // Deleting all chats tells each open view model first, then waits for the repository,
            // forgets kept conversations and creates a fresh thread. The route stays on this
            // screen.
            Route.ChatsSettings -> ChatsSettingsScreen(
                settings = appState.settings,
                onDeleteAllChats = {
                    appState.openChats.values.forEach { it.threadDeleted() }
                    runBlocking { repository.deleteAll() }
                    appState.forgetKeptConversations()
                    chatId.value = null
                    newChat(repository, chatId)
                },
                onBack = { route.value = Route.Settings },
                onImport = {
                    appState.chatImport.opened(ChatImportRunner.Opener.SETTINGS)
                    route.value = Route.NearImport
                },
                onOpenSystemPrompt = { route.value = Route.SystemPrompt },
            )
            // Chat import screen. It is left through done, cancel or the back gesture, and each of
            // these calls importLeft with the runner's opener.
            Route.NearImport -> {
                val localContext = LocalContext.current
                val importState by appState.chatImport.state.collectAsState()
                val scope = rememberCoroutineScope()
                // OpenDocument accepts JSON or any binary file. A cancelled pick returns a null
                // uri, which importChatDocument ignores.
                val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
                    importChatDocument(appState, scope, localContext, repository, hostContext, uri)
                }
                val chatImport = appState.chatImport
                // Back on this screen cancels the import, as the predictive back gesture does.
                NearImportScreen(
                    state = importState,
                    onChooseFile = { pick.launch(arrayOf("application/json", "application/octet-stream")) },
                    onConfirm = chatImport::confirm,
                    onDone = {
                        appState.chatImport.done()?.let { opener ->
                            IncomingExport.discard(localContext.cacheDir)
                            // done returns the opener only when the import can close. The cached
                            // incoming export is then dropped and the route follows the opener.
                            importLeft(chatId, route, opener)
                        }
                    },
                    onDismissFailure = EndSessionAction(appState, localContext),
                    onBack = {
                        importLeft(chatId, route, appState.chatImport.cancel(localContext.cacheDir))
                    },
                )
            }
            // System prompt settings, below chats settings.
            Route.SystemPrompt -> SystemPromptScreen(
                settings = appState.settings,
                onBack = { route.value = Route.ChatsSettings },
            )
            // The first argument tells the screen whether the provider grounds answers itself,
            // which needs a non-null provider.
            Route.Search -> SearchSettingsScreen(
                provider != null && ProviderCapability.BUILT_IN_GROUNDING in provider.capabilities,
                appState.braveKey(),
                groundingEnabled.value,
                { appState.setBraveKey(it) },
                appState::setGroundingEnabled,
                { Clipboard.copySensitive(context, it) },
                onBack = { route.value = Route.Settings },
            )
            // Credits page, with back to the settings root.
            Route.Credits -> CreditsScreen(onBack = { route.value = Route.Settings })
            // Counts home providers, and cloud providers with and without a key, for the hub
            // badges.
            Route.PlacesHub -> {
                // Home and cloud are told apart by WhereLocality.
                val homeCount = providers.value.count { WhereLocality.of(it) == WhereLocality.HOME }
                val cloud = providers.value.filter { WhereLocality.of(it) == WhereLocality.CLOUD }
                // A cloud provider counts as keyed when it has its own credential or a non-blank
                // credential for its endpoint. For example, 3 cloud providers with 2 keyed give
                // PlacesKeysBadge.cloud(2, 1).
                val keyed = cloud.count {
                    appState.credentials.hasCredential(it) ||
                        !appState.credentials.credential(it.endpoint).isNullOrBlank()
                }
                // Each hub row opens the managed list for its locality.
                PlacesKeysHubScreen(
                    homeCount,
                    PlacesKeysBadge.cloud(keyed, cloud.size - keyed),
                    { route.value = Route.PlacesManage(WhereLocality.HOME) },
                    { route.value = Route.PlacesManage(WhereLocality.CLOUD) },
                    onBack = { route.value = Route.Settings },
                )
            }
            is Route.PlacesManage -> PlacesManageScreen(
                locality = current.locality,
                providers = providers.value.filter { WhereLocality.of(it) == current.locality },
                subtitle = { p ->
                    placeManageSubtitle(
                        p,
                        appState.storedKind(p),
                        appState.hasKey(p) || !appState.credentialForEndpoint(p.endpoint).isBlank(),
                    )
                },
                onAdd = {
                    val next = if (current.locality == WhereLocality.HOME) {
                        // Adding a home place records this list as the opener, so the form returns
                        // here.
                        formRoute.value = current
                        Route.AddPlace(null, AddEditProviderModel.CustomStart.COMPUTER)
                    } else {
                        // Cloud places are added by first picking a provider in the cloud-key
                        // picker.
                        Route.CloudKeyPicker
                    }
                    route.value = next
                },
                onEdit = { id -> editManagedPlace(current, formRoute, route, id) },
                onDelete = appState::removeProvider,
                onBack = { route.value = Route.PlacesHub },
            )
            // Offers only presets without a key. The opener comes from FormOpener, depending on
            // whether this is the first-run flow.
            Route.CloudKeyPicker -> CloudKeyProviderPickerScreen(
                appState.credentials.presetsWithoutKey(),
                { name ->
                    formRoute.value = FormOpener.fromCloudKeyPicker(firstRunForm.value)
                    // A preset pick opens an add form for that preset name.
                    route.value = Route.AddPlace(name, null)
                },
                {
                    // A custom cloud entry opens an add form that starts from CLOUD_KEY.
                    formRoute.value = FormOpener.fromCloudKeyPicker(firstRunForm.value)
                    route.value = Route.AddPlace(null, AddEditProviderModel.CustomStart.CLOUD_KEY)
                },
                onBack = {
                    route.value = if (firstRunForm.value) Route.Where else Route.PlacesManage(WhereLocality.CLOUD)
                },
            )
            is Route.Browse -> {
                // A browse can target a configured provider or a preset not yet added, so both
                // lists are searched in that order.
                val place = providers.value.firstOrNull { it.id == current.providerId }
                    ?: Provider.presets.firstOrNull { it.id == current.providerId }
                // An id found in neither list goes back to Where.
                if (place == null) {
                    route.value = Route.Where
                } else if (current.encryptedOnly) {
                    // The encrypted-only browse lists models through the place's browse
                    // credential, and picking one applies it and returns to the chat.
                    val credential = appState.browseCredential(place)
                    // The trailing lambda loads the encrypted model list for this place and
                    // credential.
                    val door = ModelBrowserDoor.encryptedPicker(place, credential, appState.catalogStore) {
                        appState.encryptedModels(place, credential)
                    }
                    ModelBrowserScreen(
                        door = door,
                        onPick = { m ->
                            appState.applyBrowseSelection(place, m)
                            toChat(chatId, route)
                        },
                        onBack = { route.value = Route.Trust },
                        onCopy = { Clipboard.copy(context, it) },
                        showDetails = showDetails.value,
                    )
                } else {
                    // The normal browse uses the door AppState builds for the place.
                    val door = appState.browseDoor(place)
                    // The filters are the route's showOnly set plus VISION when the route is for
                    // images. For example, an empty set with imagesOnly gives just VISION.
                    val query = ModelBrowserQuery(
                        filters = current.showOnly +
                            (if (current.imagesOnly) setOf(ModelBrowserQuery.Filter.VISION) else emptySet()),
                    )
                    // Back returns to Where. The place's current model is passed so the browser
                    // knows which model is in use.
                    ModelBrowserScreen(
                        door = door,
                        onPick = { m ->
                            appState.applyBrowseSelection(place, m)
                            toChat(chatId, route)
                        },
                        onBack = { route.value = Route.Where },
                        currentModel = place.model,
                        onCopy = { Clipboard.copy(context, it) },
                        query = query,
                        showOnly = current.showOnly,
                        showDetails = showDetails.value,
                    )
                }
            }
            is Route.Download -> {
                // The download page needs an existing provider.
                val place = providers.value.firstOrNull { it.id == current.providerId }
                if (place == null) {
                    route.value = Route.Where
                } else {
                    // Both starting and finishing a pull activate that model on the place. The
                    // vision filter from the Where sheet is passed on as readsImages.
                    OllamaDownloadScreen(
                        provider = place,
                        center = appState.downloads,
                        onBack = { route.value = Route.Where },
                        readsImages = ModelBrowserQuery.Filter.VISION in browseFilters.value,
                        onStarted = { ref -> appState.activate(ref, place) },
                        onCompleted = { ref -> appState.activate(ref, place) },
                    )
                }
            }
        }
    }
}


/** Starts a new chat and, when appropriate, asks for a store review. */
private fun startNewChat(
    state: AppState,
    newChatCount: MutableState<Int>,
    repository: ChatRepository,
    selectedThread: MutableState<String?>,
    currentRoute: MutableState<Route?>,
    activity: Activity?,
) {
    // The epoch rises before the route changes, so the chat subtree rebuilds even when newChat
    // returns the current thread.
    setCount(newChatCount, countOf(newChatCount) + 1)
    // newChat records the thread id and blocks until the repository answers.
    setRoute(currentRoute, Route.Chat(newChat(repository, selectedThread)))
    // ChatListBuckets decides from the settings whether a review is due. The lambda asks the store
    // only when an Activity was found.
    ChatListBuckets.requestReviewIfAppropriate(state.settings) {
        if (activity != null) {
            StoreReview.request(activity)
        }
    }
}

/** Opens the chat of a search hit and leaves a deep link to the matched message. */
private fun openSearchResult(
    state: AppState,
    repository: ChatRepository,
    selectedThread: MutableState<String?>,
    currentRoute: MutableState<Route?>,
    id: String,
    hit: ChatSearchResult,
) {
    // Blocks for the first list the repository emits for this thread. A message id not in that
    // list leaves the content empty.
    val content = runBlocking { repository.messages(id).first() }
        .firstOrNull { it.id == hit.messageID }
        ?.content ?: ""
    // The deposit keeps the message id and the snippet's match fraction in the content. The chat
    // route consumes it once when it opens.
    state.deepLink.deposit(id, hit.messageID, TranscriptDeepLink.matchFraction(hit.snippet, content))
    // The thread id is set before the route, so the chat route refers to the recorded thread.
    setString(selectedThread, id)
    setRoute(currentRoute, Route.Chat(id))
}

/** Builds the view model of a chat route and registers it among the open chats. */
private fun createChatViewModel(
    repository: ChatRepository,
    route: Route,
    state: AppState,
    extras: CreationExtras,
): ChatViewModel {
    // Only called from the chat branch, so the route is always a chat.
    val chat = route as Route.Chat
    // The provider lambda and the others below read AppState on each call, so the view model sees
    // later changes of selection, keys and settings.
    val model = ChatViewModel(
        repository,
        chat.threadId,
        { state.providers.value.firstOrNull { it.id == state.selectedId.value } },
        CredentialForFunction(state),
        GroundingKeyFunction(state),
        SearchKeyTurnedOffFunction(state),
        LocalContextTokensFunction(state),
        state.session,
        RecordUseAction(state),
        { state.settings.systemPrompt },
        { if (state.setBraveKey(it) == null) state.setGroundingEnabled(true) },
        makeTransport = TransportForRef(state)::invoke,
        reasoningControl = ReasoningControlFunction(state),
        beforeSend = BeforeSendAction(state.firstSendKind),
        canSeeImages = CanSeeImagesFunction(state),
        recheckHomeImages = RecheckHomeImagesFunction(state),
        isOnline = { state.network.isSatisfied.value },
        imageBytes = { repository.attachmentBytes(it.path) },
        saveImages = { id, images -> addChatImages(repository, id, images) },
    )
    // Registered under its thread id, so deletes can call threadDeleted on it.
    state.openChats[chat.threadId] = model
    // The two-argument remove drops the entry only while it still maps to this model, so a newer
    // model for the same thread stays registered.
    model.onCleared = {
        state.openChats.remove(route.threadId, model)
    }
    // Returned to viewModel, which keeps it in the store under the thread id.
    return model
}

private fun isNotificationAsked(state: MutableState<Boolean>): Boolean = state.value

private fun setNotificationAsked(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Keeps the turn service in step with a running reply and asks once for notification permission. */
private fun onTurnEnded(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    route: Route,
    notificationAsked: MutableState<Boolean>,
    running: Boolean,
    outcome: TurnOutcome?,
    ignored: String,
) {
    // TurnNotificationPolicy decides from the running flag whether the turn service runs.
    if (TurnNotificationPolicy.serviceRuns(running)) {
        // Asks for POST_NOTIFICATIONS only on API 33 and later, when it is not granted, and only
        // once per saved chat state.
        if (!isNotificationAsked(notificationAsked) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED
        ) {
            // The flag is set before launching, so a recomposition during the request does not
            // launch it again.
            setNotificationAsked(notificationAsked, true)
            launcher.launch("android.permission.POST_NOTIFICATIONS")
        }
        // Started after any permission request is made.
        TurnService.start(context)
    } else {
        // Finishes the service with a notification built from the outcome and the chat's thread
        // id. A null outcome counts as STOPPED.
        TurnService.finish(
            context,
            TurnNotificationPolicy.notification(false, foreground, outcome ?: TurnOutcome.STOPPED),
            (route as Route.Chat).threadId,
        )
    }
}

private fun Root_lambda_110_0_22(state: MutableState<CompletableDeferred<List<Uri>>>): CompletableDeferred<List<Uri>> =
    state.value

private fun Root_lambda_110_0_26(state: MutableState<CompletableDeferred<Boolean>>): CompletableDeferred<Boolean> =
    state.value

/** Opens a stored image attachment when its file still exists. */
private fun openAttachment(
    repository: ChatRepository,
    scope: CoroutineScope,
    context: Context,
    img: ChatImage,
) {
    val file = repository.attachmentFiles?.resolve(img.path)?.takeIf { it.isFile }
    if (file != null) {
        scope.launch(Dispatchers.IO) {
            AttachmentOpener.open(context, file, img)
        }
    }
}

/**
 * Switching images to a local model only selects that provider.
 */
private fun useLocalForImages(state: AppState, provider: Provider) {
    // Selects by id.
    state.select(provider.id)
}

/**
 * Called by the Where sheet for each locality.
 */
private fun wherePolicy(
    state: AppState,
    policyVersion: State<Long>,
    locality: WhereLocality?,
): WhereGetPolicy {
    // Read only so the policy is looked up again when the version changes.
    updatedAtMillis(policyVersion)
    // The policy is read from AppState on each call.
    return state.getPolicy(locality)
}

/**
 * Deletes the equipped model from its server.
 */
private fun askUnequip(state: AppState, deleteError: MutableState<String?>, row: Equipped) {
    // The callback text is stored in deleteError, and the Where sheet shows it as deleteFailure
    // until it is dismissed.
    state.deleteFromServer(row) {
        setString(deleteError, it)
    }
}

/** Imports the chat file the user picked, if any. */
private fun importChatDocument(
    state: AppState,
    scope: CoroutineScope,
    context: Context,
    repository: ChatRepository,
    appContext: Context,
    uri: Uri?,
) {
    // A null uri, which the picker gives on cancel, changes nothing.
    if (uri != null) {
        // The previous import state is dismissed before the new file is read.
        state.chatImport.dismiss()
        // Reading and checking the picked file runs on the IO dispatcher.
        scope.launch(Dispatchers.IO) {
            pickImport(state, repository, appContext, context, uri)
        }
    }
}

/** Closes the chat import and drops the incoming export from the cache. */
internal fun closeChatImport(state: AppState, context: Context) {
    // Closes the runner first, then deletes the cached incoming export.
    state.chatImport.close()
    // The export lives in the cache directory that IncomingExport.receive was given.
    IncomingExport.discard(context.cacheDir)
}

/**
 * Opens the edit form for a managed place and records where it came from.
 */
private fun editManagedPlace(
    route: Route,
    placeReturn: MutableState<Route?>,
    currentRoute: MutableState<Route?>,
    placeId: String,
) {
    // The managed list becomes the opener, so the edit form's back returns to it.
    setRoute(placeReturn, route)
    // The route changes after the opener is set.
    setRoute(currentRoute, Route.EditPlace(placeId))
}

private fun Root_lambda_112(state: MutableState<List<GroundingSource>>): List<GroundingSource> = state.value

private fun Root_lambda_115(state: MutableState<AttachSheetRequest>): AttachSheetRequest = state.value

private fun Root_lambda_118(state: MutableState<AttachSheetRequest>): AttachSheetRequest = state.value

private fun Root_lambda_122(state: MutableState<List<GroundingSource>>): List<GroundingSource> = state.value

// Chat surface at the bottom of the root, scaled and shifted while a route is on top of it,
// followed by the route layer drawn in the elevated palette.
@Composable
private fun RootFrame(
    route: Route?,
    backPreview: BackPreview,
    previewProgress: State<Float>,
    secondaryRoute: Route?,
    groundingSources: MutableState<List<GroundingSource>?>,
    attachRequest: MutableState<AttachSheetRequest?>,
    chatContent: @Composable (Route) -> Unit,
    chat: Route.Chat?,
    currentRoute: MutableState<Route?>,
    chatInputFocusRequested: MutableState<Int>,
    providers: State<List<Provider>>,
    currentThreadId: MutableState<String?>,
    appState: AppState,
    context: Context,
    formOpener: MutableState<Route?>,
    parentOf: (Route) -> Route?,
    backActive: MutableState<Boolean>,
    backProgress: MutableState<Float>,
    backFromRight: MutableState<Boolean>,
    modelCard: MutableState<Pair<KnownModel, ModelBrowserDoor>?>,
    lastModelCard: MutableState<Pair<KnownModel, ModelBrowserDoor>?>,
    appContext: Context,
    sourcesSheetState: MutableState<List<GroundingSource>>,
    attachSheetState: MutableState<AttachSheetRequest?>,
    scope: BoxWithConstraintsScope,
) {
    // The height Root really has. It is used to size sheet detents.
    val availableHeight = scope.maxHeight
    // Passed to the top sheet as lift. The chat layer scales and shifts by this value.
    val sheetLift = remember { mutableFloatStateOf(0f) }
    val density = LocalDensity.current
    // 56 dp in pixels. At a density of 3 that is 168 px, the full downward shift at a lift of 1.
    val chatContentPx = with(density) { 56.dp.toPx() }
    // The chat layer. State is read inside the graphicsLayer block, so back-preview frames update
    // the layer without recomposing the chat.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .semantics {
                // While any route covers the chat, the chat is hidden from accessibility services,
                // so only the sheet is read out.
                if (route != null) hideFromAccessibility()
            }
            .graphicsLayer {
                // The scale, shift and clip come from the lift, the back preview and its progress.
                applyBackPreviewLayer(sheetLift, backPreview, chatContentPx, previewProgress, this)
            },
    ) {
        // The chat opens the sources and attach sheets through these locals instead of through
        // callbacks passed down as parameters.
        CompositionLocalProvider(
            localSourcesPresenter provides { sources -> groundingSources.value = sources },
            localAttachPresenter provides { request -> attachRequest.value = request },
        ) {
            // Nothing is drawn below the sheets until a thread id exists.
            chat?.let { chatContent(it) }
        }
    }

    val focusManager = LocalFocusManager.current
    // True when a non-chat route covers the chat.
    val leavingChat = currentRoute.value != null && currentRoute.value !is Route.Chat
    // Keyed on the flag, so focus is cleared once when the chat gets covered, not on every
    // recomposition.
    LaunchedEffect(leavingChat) {
        if (leavingChat) {
            // Forced clearing hides the keyboard even if the focused field would keep focus.
            focusManager.clearFocus(force = true)
            // Resets the chat's focus tick while it is covered.
            chatInputFocusRequested.value = 0
        }
    }

    // The sheets are drawn in the elevated palette, which this provider hands to everything below.
    val themedRoot = GaldatorColors.palette.elevated()
    // Keep the last non-null top and child routes, so a sheet still has content while it animates
    // closed.
    val retainedRoute = remember { mutableStateOf<Route?>(null) }
    val retainedSecondaryRoute = remember { mutableStateOf<Route?>(null) }
    // Written during composition only when a route is present, so a null never erases the retained
    // one.
    if (route != null) {
        retainedRoute.value = route
    }
    if (secondaryRoute != null) {
        retainedSecondaryRoute.value = secondaryRoute
    }
    // Passed as firstRun to sheetTops: with no providers at all, the Where sheet gets its
    // first-run detents.
    val emptyProviders = providers.value.isEmpty()
    CompositionLocalProvider(LocalGaldatorPalette provides themedRoot) {
        // Draws every sheet over the chat. The arguments are positional, so their order must match
        // themedRootContent.
        themedRootContent(
            route,
            emptyProviders,
            currentRoute,
            currentThreadId,
            sheetLift,
            backPreview,
            previewProgress,
            secondaryRoute,
            appState,
            context,
            formOpener,
            availableHeight,
            retainedRoute,
            parentOf,
            backActive,
            backProgress,
            backFromRight,
            chatContent,
            retainedSecondaryRoute,
            modelCard,
            lastModelCard,
            appContext,
            groundingSources,
            sourcesSheetState,
            attachRequest,
            attachSheetState,
        )
    }
}

/**
 * Chat layer transform: the lift shrinks it by up to 8% and shifts it down by up to offsetPx, and
 * a back preview aimed at the chat shrinks it by up to 5%.
 */
private fun applyBackPreviewLayer(
    progress: MutableFloatState,
    preview: BackPreview,
    offsetPx: Float,
    previewProgress: State<Float>,
    scope: GraphicsLayerScope,
) {
    // How far the top sheet is lifted.
    val interactive = progress.floatValue
    // Back progress counts only when the preview targets the chat.
    val behind = if (preview == BackPreview.CHAT) previewProgress.value else 0f
    // The two factors multiply. A lift of 0.5 with no preview gives 0.96, a full preview alone
    // gives 0.95, and both at 1 give 0.92 × 0.95 = 0.874.
    val scale = (1f - 0.08f * interactive) * (1f - (1f - 0.95f) * behind)
    scope.scaleX = scale
    scope.scaleY = scale
    // Scaling about the top centre keeps the top edge in place while the sides draw in.
    scope.transformOrigin = TransformOrigin(0.5f, 0f)
    // The shift uses only the lift. With 168 px and a lift of 0.5 the layer moves down 84 px.
    scope.translationY = offsetPx * interactive
    // Corners are rounded and clipped only while the layer is transformed, so the resting chat
    // keeps square edges.
    if (interactive > 0f || behind > 0f) {
        scope.shape = RoundedCornerShape(10.dp)
        scope.clip = true
    }
}

private fun currentRouteOf(state: MutableState<Route?>): Route? = state.value

private fun pendingRouteOf(state: MutableState<Route?>): Route? = state.value

/**
 * Hosts the sheets drawn over the root screen: the top route, its child,
 * the model card, the grounding sources and the attach sheet.
 */
@Composable
private fun themedRootContent(
    top: Route?,
    firstRun: Boolean,
    route: MutableState<Route?>,
    currentThreadId: MutableState<String?>,
    dragOffset: MutableFloatState,
    preview: BackPreview,
    previewProgress: State<Float>,
    child: Route?,
    state: AppState,
    context: Context,
    formOpener: MutableState<Route?>,
    availableHeight: Dp,
    modelsReturn: MutableState<Route?>,
    parentOf: (Route) -> Route?,
    backActive: MutableState<Boolean>,
    backProgress: MutableState<Float>,
    backFromRight: MutableState<Boolean>,
    renderSheet: @Composable ((Route) -> Unit),
    childParent: MutableState<Route?>,
    modelCard: MutableState<Pair<KnownModel, ModelBrowserDoor>?>,
    chatModelCard: MutableState<Pair<KnownModel, ModelBrowserDoor>?>,
    ctx: Context,
    pendingSources: MutableState<List<GroundingSource>?>,
    sourcesAnchor: MutableState<List<GroundingSource>>,
    pendingAttach: MutableState<AttachSheetRequest?>,
    attachAnchor: MutableState<AttachSheetRequest?>,
) {
    // Read once for the sources and attach detents.
    val fontScale = LocalDensity.current.fontScale
    // Detents of the top sheet depend on the route, the first-run flag, the font scale and the
    // available height in whole dp.
    val tops = sheetTops(
        top = top,
        whereFirstRun = firstRun,
        fontScale = LocalDensity.current.fontScale,
        screenHeightDp = availableHeight.value.toInt(),
    )
    // Top sheet. Dismissing it returns to the chat, or to the thread list when there is no thread.
    IosSheet(
        visible = top != null,
        tops = tops,
        onDismiss = { toChat(currentThreadId, route) },
        grabber = top == Route.Threads || top == Route.Where ||
            top == Route.ReasoningLevels,
        containerColor = GaldatorColors.groupedBackground,
        lift = dragOffset,
        // Only the top sheet follows a back preview aimed at it.
        back = { if (preview == BackPreview.SHEET) previewProgress.value else 0f },
        traceLabel = "sheet:" + NavTrace.name(top ?: modelsReturn.value),
    ) {
        // The top route's pages, with the child route passed as closing. The retained route still
        // feeds them while the sheet closes.
        sheetPagesContent(
            closing = child, last = top, route = modelsReturn,
            parentOf = parentOf, backPreview = preview, backActive = backActive,
            backProgress = backProgress, backFromRight = backFromRight,
            sheetContent = renderSheet,
        )
    }
    // Child sheet, always at the large detent, with a lighter scrim. Dismissing it runs the same
    // back action as the root.
    IosSheet(
        visible = child != null,
        tops = listOf(SheetDetents.LARGE),
        onDismiss = { rootBackAction(state, context, route, currentThreadId, formOpener) },
        grabber = false,
        scrimAlpha = 0.3f,
        containerColor = GaldatorColors.groupedBackground,
        back = { if (preview == BackPreview.CHILD) previewProgress.value else 0f },
        traceLabel = "sheet:" + NavTrace.name(child ?: childParent.value),
    ) {
        // With no child on top, the retained parent route is drawn instead.
        (child ?: childParent.value)?.let { renderSheet(it) }
    }
    // Visibility follows the current pick, but the content comes from the kept pick, so the card
    // stays drawn while the sheet closes.
    IosSheet(
        visible = modelCard.value != null,
        tops = listOf(SheetDetents.LARGE),
        onDismiss = { modelCard.value = null },
        grabber = false,
        containerColor = GaldatorColors.groupedBackground,
        traceLabel = "sheet:modelcard",
    ) {
        // Live info and offers are loaded only when the door that opened the card supplies
        // loaders. Each suspend lambda is remembered on its loader and card.
        chatModelCard.value?.let { (card, fromDoor) ->
            ModelDetailScreen(
                model = card,
                confidentialityNote = card.confidentialityNote,
                onCopy = remember(ctx) { { v: String -> Clipboard.copy(ctx, v) } },
                onBack = { modelCard.value = null },
                // Each loader is bound to the card it was opened from.
                onLiveInfo = fromDoor.liveLoader?.let { load ->
                    remember(load, card) { suspend { resolveModel(load, card) } }
                },
                onOffers = fromDoor.offersLoader?.let { loadOffers ->
                    remember(loadOffers, card) { suspend { fetchOffers(loadOffers, card) } }
                },
                useDarkIcons = !GaldatorColors.palette.dark,
            )
        }
    }
    // The list size picks the detents. For example, 3 sources at font scale 1.0 give medium and
    // large, while 4 sources or a font scale of 1.5 give large only.
    IosSheet(
        visible = pendingSources.value != null,
        tops = sourcesSheetTops(sourcesAnchor.value.size, fontScale),
        onDismiss = { pendingSources.value = null },
        grabber = true,
        containerColor = GaldatorColors.groupedBackground,
        traceLabel = "sheet:sources",
    ) {
        // Drawn from the anchor list, so the content outlives the pending value that hides the
        // sheet.
        GroundingSourcesView(sourcesAnchor.value, onClose = { pendingSources.value = null })
    }
    // The attach sheet starts at the medium detent unless the font scale is 1.5 or more.
    IosSheet(
        visible = pendingAttach.value != null,
        tops = attachSheetTops(fontScale),
        onDismiss = { pendingAttach.value = null },
        grabber = true,
        containerColor = GaldatorColors.groupedBackground,
        traceLabel = "sheet:attach",
    ) {
        // The anchor request keeps the sheet filled while it closes. The close button clears only
        // the pending request.
        attachAnchor.value?.let { request ->
            AttachSheet(
                request = request,
                onClose = { pendingAttach.value = null },
            )
        }
    }
}

/** Detents of the web-sources sheet: a few sources open at the medium stop, a long list or large text at the large one. */
fun sourcesSheetTops(count: Int, fontScale: Float): List<Float> =
    if (count <= 3 && fontScale < 1.5f) listOf(SheetDetents.MEDIUM, SheetDetents.LARGE) else listOf(SheetDetents.LARGE)

/** Detents of the attach sheet: the medium stop first, the large one alone at a font scale of 1.5 or more. */
fun attachSheetTops(fontScale: Float): List<Float> =
    if (fontScale < 1.5f) listOf(SheetDetents.MEDIUM, SheetDetents.LARGE) else listOf(SheetDetents.LARGE)

/** The web-search chip: disabled without a place, unconfigured without a Brave key, else on or off. */
private fun webSearchChipState(hasProvider: Boolean, hasKey: Boolean, enabled: Boolean): WebSearchChipState = when {
    // The checks run in order, so a missing provider wins over a missing key. For example, a
    // provider with a key and grounding off gives OFF.
    !hasProvider -> WebSearchChipState.DISABLED
    !hasKey -> WebSearchChipState.UNCONFIGURED
    enabled -> WebSearchChipState.ON
    else -> WebSearchChipState.OFF
}

/** The image-model download is offered while the phone's images need it and it isn't already running. */
private fun imageDownloadOffered(needsSecondDownload: Boolean, downloading: Boolean): Boolean =
    needsSecondDownload && !downloading

/** The composer's photo picker: up to its limit through the system picker, each pick decoded in isolation. */
private fun photoPicker(
    pickMedia: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    pickWaiter: MutableState<CompletableDeferred<List<Uri>>?>,
    appContext: Context,
    decoder: IsolatedImageDecoder,
): suspend (Int, (Int) -> Unit) -> List<ImageDecodeFrame> = PickImagesAction(pickMedia, pickWaiter, appContext, decoder)::invoke

/** The composer's camera: one shot through the system camera, decoded in isolation; null when none was taken. */
private fun cameraCapture(
    context: Context,
    takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    decoder: IsolatedImageDecoder,
    shotWaiter: MutableState<CompletableDeferred<Boolean>?>,
): suspend (() -> Unit) -> ImageDecodeFrame? = CameraCaptureAndDecode(context, takePicture, decoder, shotWaiter)::invoke

/** Reads images pasted as content uris, off the main thread. */
private fun uriDecoder(appContext: Context, decoder: IsolatedImageDecoder): suspend (List<Uri>) -> List<ImageDecodeFrame> =
    { uris -> readPastedImagesOnIo(appContext, uris, decoder) }

/** Decodes an image pasted as a data URL, off the main thread. */
private fun imageDecoder(decoder: IsolatedImageDecoder): suspend (String) -> ImageDecodeFrame =
    { url -> decodeDataUrlOnIo(url, decoder) }

/** Saves a chat image to the phone's photos off the main thread; a missing file does nothing. */
private fun saveChatImage(repository: ChatRepository, scope: CoroutineScope, context: Context, img: ChatImage) {
    // Resolves the attachment under the repository's files. With no attachment files or no such
    // file, nothing is saved.
    val file = repository.attachmentFiles?.resolve(img.path)?.takeIf { it.isFile } ?: return
    // The saver is built on the calling thread. Only its invocation moves to IO.
    val saver = ChatImageSaver(file, img, context)
    // Runs in the given scope on the IO dispatcher, so the copy ends if that scope is cancelled.
    scope.launch(Dispatchers.IO) { with(saver) { invoke() } }
}
