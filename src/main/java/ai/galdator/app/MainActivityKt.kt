package ai.galdator.app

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
import kotlinx.coroutines.flow.map

@Composable
private fun Root(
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
    val newChatCount = rememberSaveable { mutableStateOf(0) }
    // Null until the thread list has loaded and a chat has been picked.
    val route = rememberSaveable(stateSaver = RouteCodec.saver) { mutableStateOf(startRoute) }
    // The screen label is the encoded route's text before its first colon (the whole text if there
    // is none), or "launch" while no route is chosen yet.
    JankScreenState(route.value?.let { RouteCodec.encode(it).substringBefore(':') } ?: "launch")
    val threadListResets = remember { mutableStateOf(0) }

    // A thread id handed in from outside opens that chat.
    val tappedThread by openThread.collectAsState()
    // The flow is reset to null once handled, so handing in the same thread id again is seen as a
    // new value and opens it again.
    LaunchedEffect(tappedThread) {
        val id = tappedThread ?: return@LaunchedEffect
        currentThreadId.value = id
        route.value = Route.Chat(id)
        openThread.value = null
    }

    val androidContext = LocalContext.current
    val activity = remember(androidContext) {
        // Walks the ContextWrapper chain until it finds an Activity; the result is null if the
        // chain ends without one.
        generateSequence(androidContext) { (it as? ContextWrapper)?.baseContext }
            .firstOrNull { it is Activity } as? Activity
    }

    // An exported thread handed in from another app.
    val arrived by incomingExport.collectAsState()
    LaunchedEffect(arrived) {
        val a = arrived ?: return@LaunchedEffect
        // Cleared before the import starts, so the same arrival is never handled twice, even when
        // receive refuses it.
        incomingExport.value = null
        // When receive returns false, the import state and route are left as they were.
        if (!IncomingExport.receive(a.copy, app.chatImport.isBusy, androidContext.cacheDir)) return@LaunchedEffect
        app.chatImport.dismiss()
        app.chatImport.opened(ChatImportRunner.Opener.ARRIVAL)
        route.value = Route.NearImport
        checkImport(app, repo, androidContext, a.open, a.about)
    }

    val exportDelete by app.chatImport.exportDelete.collectAsState()
    ExportDeleteAlert(
        exportDelete,
        app.chatImport::deleteExport,
        app.chatImport::keepExport,
        app.chatImport::dismissDeleteFailure,
    )

    // A shared draft opens in a new chat.
    val sharedDraft = remember { mutableStateOf<ShareIn.Draft?>(null) }
    val shared by incomingShare.collectAsState()
    LaunchedEffect(shared) {
        val draft = shared ?: return@LaunchedEffect
        // As with arrivals, the share is taken off the flow first so a repeated draft still
        // triggers.
        incomingShare.value = null
        sharedDraft.value = draft
        // Bumped before the new chat is created and routed to.
        newChatCount.value += 1
        route.value = Route.Chat(newChat(repo, currentThreadId))
    }
    val showDraftHandoff = rememberSaveable { mutableStateOf(false) }
    val formOpener   = rememberSaveable(stateSaver = RouteCodec.saver) { mutableStateOf<Route?>(null) }

    val recentModelPick = remember { mutableStateOf<Pair<KnownModel, ModelBrowserDoor>?>(null) }
    // Keeps the last pick so it is still there while its sheet closes.
    val lastModelPick = remember { mutableStateOf<Pair<KnownModel, ModelBrowserDoor>?>(null) }
    // Written during composition, so the last non-null pick survives after recentModelPick goes
    // back to null.
    recentModelPick.value?.let { lastModelPick.value = it }

    val parentOf: (Route) -> Route? = { r ->
        when {
            // The parent depends on showDraftHandoff, so the same screen can return to either
            // Where or the cloud places list.
            r == Route.CloudKeyPicker -> if (showDraftHandoff.value) Route.Where else Route.PlacesManage(WhereLocality.CLOUD)
            r is Route.AddPlace -> if (showDraftHandoff.value && (r.presetName != null || r.custom == AddEditProviderModel.CustomStart.CLOUD_KEY)) Route.CloudKeyPicker else formParent(formOpener)
            // Back from a chat is handled by the back handler, not here.
            r is Route.Chat -> null
            // Settings children
            r == Route.Appearance || r == Route.ChatsSettings
                || r == Route.Search || r == Route.Credits || r == Route.PlacesHub     -> Route.Settings
            // Chats settings children
            r == Route.SystemPrompt || r == Route.NearImport      -> Route.ChatsSettings
            r is Route.PlacesManage   -> Route.PlacesHub
            r is Route.Browse        ->
                if (r.encryptedOnly) Route.Trust
                else Route.Where
            r is Route.EditPlace      -> formParent(formOpener)
            r is Route.Download       -> Route.Where
            r == Route.ReasoningLevels -> Route.Where
            // Anything else returns to the open chat, if there is one.
            else -> currentThreadId.value?.let { Route.Chat(it) }
        }
    }

    // Uses remember, not rememberSaveable, so once dismissed the dialog stays hidden for as long
    // as Root stays in composition.
    val showStoreFailure = remember { mutableStateOf(storeFailure != null) }
    if (showStoreFailure.value) {
        AlertDialog(
            onDismissRequest = { showStoreFailure.value = false },
            confirmButton = {
                TextButton(onClick = { showStoreFailure.value = false }) { Text("OK") }
            },
            title = { Text("Storage problem") },
            text = { Text(storeFailure.orEmpty()) },
        )
    }

    // The second value turns true once the repository has delivered its first list.
    val threadsFlow = remember(repo) { repo.threads().map { it to true } }
    // The initial false separates "not loaded yet" from a repository that really has no threads.
    val threadsLoaded by threadsFlow.collectAsState(initial = emptyList<ThreadEntity>() to false)
    val threads = threadsLoaded.first
    val visibleThreads = repo.visibleThreads().collectAsState(initial = emptyList())
    // With no route yet, open the most recent thread, or a new chat when there is none.
    LaunchedEffect(threadsLoaded.second) {
        // Runs once loading completes and only if no route exists, so a startRoute or a restored
        // route is kept. If the list is empty, maxByOrNull gives null and a new chat is made.
        if (threadsLoaded.second && route.value == null) {
            currentThreadId.value = threads.maxByOrNull { it.timestamp }?.id ?: newChat(repo, currentThreadId)
            toChat(currentThreadId, route)
        }
    }

    val backProgress = remember { mutableStateOf(0f) }
    val backActive = remember { mutableStateOf(false) }
    val backFromRight = remember { mutableStateOf(false) }
    // With no route, or on the thread list, the handler is off and the back press falls through to
    // the default handling.
    val backEnabled = route.value != null && route.value != Route.Threads
    PredictiveBackHandler(backEnabled) { progress ->
        try {
            backActive.value = true
            // collect returns only when the gesture is committed. A cancelled gesture ends it with
            // an exception, so the navigation below is skipped and the finally block still resets
            // the progress.
            progress.collect { event ->
                backProgress.value = event.progress
                backFromRight.value = event.swipeEdge == BackEventCompat.EDGE_RIGHT
            }
            if (route.value == Route.NearImport) {
                // Leaving the import screen cancels the import.
                importLeft(currentThreadId, route, app.chatImport.cancel(androidContext.cacheDir))
            } else {
                val current = route.value
                if (current is Route.Chat) {
                    // Chats always go back to the thread list, because parentOf gives null for
                    // them.
                    route.value = Route.Threads
                } else if (current != null) {
                    // A null parent leaves the route as it is.
                    parentOf(current)?.let { route.value = it }
                }
            }
        } finally {
            backActive.value = false
            backProgress.value = 0f
        }
    }
    val backAnim = animateFloatAsState(backProgress.value, label = "back")

    val providers = app.providers.collectAsState()
    val activeId = app.selectedId.collectAsState()
    val catalogRevision = app.catalogStore.revision.collectAsState()
    val configurationProblem = app.configProblem.collectAsState()
    val active = providers.value.firstOrNull { it.id == activeId.value }
    val sessionChanges by app.session.changes.collectAsState()
    val auditRevision by AuditIndex.shared.revision.collectAsState()
    val verifierTimedOut = remember { mutableStateOf(false) }
    // Re-read whenever the session reports a change.
    val attestation = remember(sessionChanges) { app.session.attestationState }
    LaunchedEffect(attestation) {
        // Restarted whenever the attestation state changes, which cancels the previous timeout
        // run.
        VerifierTimeout.run({ app.session.awaitsFirstRecord }, { verifierTimedOut.value = it })
    }
    val retryVerifier: () -> Unit = remember(app) {
        {
            // Cleared before the retry, so the timed-out state no longer shows while the new
            // attempt runs.
            verifierTimedOut.value = false
            app.session.retryAttestation()
        }
    }
    // Ticks once a minute so time-based trust text stays current.
    val minute = produceState(0L) {
        while (true) {
            // The loop stops when Root leaves composition, because produceState cancels its
            // coroutine.
            delay(60_000L)
            value += 1
        }
    }
    // minute.value is a key only to force a recompute every minute, even when nothing else has
    // changed.
    val snapshot = remember(sessionChanges, active, auditRevision, verifierTimedOut.value, minute.value) {
        active?.let { trustSnapshot(app.session, it, verifierTimedOut.value, AuditIndex.shared) }
    }
    val network = app.network.isSatisfied.collectAsState()
    val mergeNotice = app.mergeNotice.collectAsState()
    val downloads = app.downloads.downloads.collectAsState()
    val localDownloads = app.localDownloads.jobs.collectAsState()
    val residentEngines = app.residentEngines.collectAsState()
    val pendingCellular = app.pendingCellularDownload.collectAsState()
    val localRunnable = app.localRunnable.collectAsState()
    // Keyed on the job ids, so progress updates within the same set of jobs do not trigger a
    // refresh.
    LaunchedEffect(localDownloads.value.keys) { app.refreshLocalRunnable() }
    val localFailures = app.localDownloads.failures.collectAsState()
    val failureShown = remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val previews = repo.previews().collectAsState(initial = emptyList())
    val developerMode = app.developerMode.collectAsState()
    val reasoningPicks by app.reasoningPicks.collectAsState()
    val reasoningUi = remember(active, developerMode.value, reasoningPicks, catalogRevision.value) {
        app.reasoningUi(active, developerMode.value)
    }
    val groundingEnabled = app.groundingEnabled.collectAsState()

    val chatRoute = currentThreadId.value?.let { Route.Chat(it) }
    val sheetA = FormOpener.sheetA(route.value, formOpener.value)
    val whereShowOnly = remember { mutableStateOf(emptySet<ModelBrowserQuery.Filter>()) }
    // The filters are cleared once no sheet is open.
    LaunchedEffect(sheetA == null) {
        // The effect is keyed on the boolean, so it runs only when a sheet opens or closes, not on
        // every change of sheet.
        if (sheetA == null) whereShowOnly.value = emptySet()
    }
    val whereShowings = remember { mutableIntStateOf(0) }
    // Counts how often the Where sheet has been shown.
    LaunchedEffect(sheetA == Route.Where) {
        // Increments once each time the Where sheet becomes shown, not on every recomposition
        // while it stays open.
        if (sheetA == Route.Where) whereShowings.intValue += 1
    }
    // The form opener only matters while a place form is open.
    LaunchedEffect(route.value) {
        if (route.value !is Route.AddPlace && route.value !is Route.EditPlace) {
            // Cleared on any route change away from the place forms, so a later form does not
            // inherit a stale opener.
            formOpener.value = null
        }
    }
    val browseReturn = FormOpener.sheetB(route.value)
    val preview = backPreview(route.value, sheetA, browseReturn, parentOf)

    val screen: @Composable (Route) -> Unit = { target ->
        RootScreen(
            target, currentThreadId, route, newChatCount, repo, app, activity, context, threads, active,
            reasoningUi, snapshot, retryVerifier, groundingEnabled, showDraftHandoff, catalogRevision,
            formOpener, androidContext, visibleThreads, previews, threadListResets, sharedDraft,
            localDownloads, recentModelPick, localRunnable, providers, developerMode, whereShowOnly,
            activeId, configurationProblem, residentEngines, network, mergeNotice, downloads,
            whereShowings, failureShown, localFailures, pendingCellular,
        )
    }
    WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    val groundingSheet = remember { mutableStateOf<List<GroundingSource>?>(null) }
    val attachRequest = remember { mutableStateOf<AttachSheetRequest?>(null) }
    val lastAttachRequest = remember { mutableStateOf<AttachSheetRequest?>(null) }
    // Keeps the last non-null request so the sheet still has its content while it animates closed.
    attachRequest.value?.let { lastAttachRequest.value = it }
    val pendingGrounding = remember { mutableStateOf<List<GroundingSource>>(emptyList()) }
    // Same pattern for grounding sources: the last list stays after the sheet state returns to
    // null.
    groundingSheet.value?.let { pendingGrounding.value = it }

    BoxWithConstraints(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        RootFrame(
            sheetA, preview, backAnim, browseReturn, groundingSheet, attachRequest, screen, chatRoute, route,
            threadListResets, providers, currentThreadId, app, androidContext, formOpener, parentOf,
            backActive, backProgress, backFromRight, recentModelPick, lastModelPick, context,
            developerMode, pendingGrounding, lastAttachRequest, this,
        )
    }
}
