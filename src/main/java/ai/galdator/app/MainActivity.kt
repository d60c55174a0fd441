package ai.galdator.app

import ai.galdator.chat.ChatDatabase
import ai.galdator.chat.ChatRepository
import ai.galdator.chat.SentBeforeConfirmed
import ai.galdator.confidential.ConfidentialSession
import ai.galdator.inference.BraveWebSearchTool
import ai.galdator.providers.LocalModelDownloader
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ai.galdator.app.imaging.ShareIn
import ai.galdator.chat.AttachmentEntity
import ai.galdator.chat.MessageEntity
import ai.galdator.chat.ThreadEntity
import ai.galdator.chat.ThreadPreview
import ai.galdator.inference.GroundingSource
import ai.galdator.providers.CellularDownloadRequest
import ai.galdator.providers.KnownModel
import ai.galdator.providers.ModelBrowserDoor
import ai.galdator.providers.ModelBrowserQuery
import ai.galdator.providers.OllamaDownloadCenter
import ai.galdator.providers.Provider
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.CompletableDeferred

class MainActivity : ComponentActivity() {
    private companion object {
        // Dark bars with transparent scrims, applied on create and on
        // every configuration change.
        val DARK_BARS = SystemBarStyle.dark(Color.TRANSPARENT)
        // Follows the system's light/dark mode.
        val SYSTEM_BARS = SystemBarStyle.auto(
            Color.TRANSPARENT,
            Color.TRANSPARENT,
        )
    }

    /** Route seeded by a UI-test launch (`seed_route`). */
    private var seedRoute: Route? = null

    /** Thread id from an `open_thread` launch extra, handed to Root. */
    private val openThread = kotlinx.coroutines.flow.MutableStateFlow<String?>(null)

    /** An exported chat received by VIEW or SEND, handed to Root. */
    private val incomingExport =
        kotlinx.coroutines.flow.MutableStateFlow<ai.galdator.app.IncomingExport.Arrival?>(null)

    /** A share-sheet draft handed to Root. */
    internal val incomingShare =
        kotlinx.coroutines.flow.MutableStateFlow<ai.galdator.app.imaging.ShareIn.Draft?>(null)

    /** One decoder for every shared image, created on first use. */
    private val shareDecoder:
        ai.galdator.app.imaging.IsolatedImageDecoder by lazy {
        ai.galdator.app.imaging.IsolatedImageDecoder(applicationContext)
    }

    // A new intent for the running activity: store it as the current
    // intent, then take its thread, export and share.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replace the stored intent first, so that later reads of `intent` see this one and not
        // the launch intent.
        setIntent(intent)
        // Only a present extra overwrites openThread; an intent without one leaves the earlier
        // thread in place.
        intent.getStringExtra("open_thread")
            ?.let { openThread.value = it }
        receiveExport(intent)
        receiveShare(intent)
    }

    /**
     * Takes an ACTION_SEND / ACTION_SEND_MULTIPLE payload from the share
     * sheet. ShareIn classifies it: an unusable share publishes a refusal
     * draft; a draft share is sized off the main thread, its image reads
     * are started in the background, and the result goes to
     * [incomingShare].
     */
    private fun receiveShare(intent: Intent?) {
        if (intent == null) return
        val action = intent.action
        val uris: List<Uri> = when {
            action == Intent.ACTION_SEND -> IntentCompat.getParcelableExtra(
                intent,
                Intent.EXTRA_STREAM,
                Uri::class.java,
            )?.let { listOf(it) } ?: emptyList()
            action == Intent.ACTION_SEND_MULTIPLE ->
                IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                    ?: emptyList()
            else -> emptyList()
        }
        val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString().orEmpty()
        // Only without a declared type does this ask the resolver, and
        // only for the first stream.
        val type = intent.type ?: uris.firstOrNull()?.let(contentResolver::getType)
        val kind = ai.galdator.app.imaging.ShareIn.kind(
            action,
            type,
            uris.size,
            uris.firstOrNull()?.scheme,
            text.isNotEmpty(),
        )
        if (ai.galdator.app.imaging.ShareIn
                .unusable(intent.action, kind)
        ) {
            incomingShare.value = ai.galdator.app.imaging.ShareIn.unusableDraft()
            return
        }
        // Any other kind that ShareIn does not call unusable publishes nothing and leaves
        // incomingShare as it was.
        if (kind != ai.galdator.app.imaging.ShareIn.Kind.DRAFT) return
        lifecycleScope.launch(Dispatchers.IO) {
            // Stream sizes only (null where unknown or unreadable); no
            // bytes are loaded here.
            val sizes = uris.map { u ->
                runCatching { contentResolver.openAssetFileDescriptor(u, "r")?.use { it.length.takeIf { n -> n >= 0L } } }.getOrNull()
            }
            // The cap is checked first, so an oversized share never starts an image read.
            val draft = when {
                ai.galdator.app.imaging.ShareIn
                    .overCap(uris.size, sizes, text.length)
                ->
                    ai.galdator.app.imaging.ShareIn
                        .overCapDraft(
                            ai.galdator.app.imaging.ShareIn.overCapNote(
                                uris.size,
                                sizes,
                                text.length,
                            ),
                        )
                // A text-only share goes through ShareIn.draft with no images.
                uris.isEmpty() -> ai.galdator.app.imaging.ShareIn.draft(text, emptyList())
                else ->
                    ai.galdator.app.imaging.ShareIn.Draft(
                        text,
                        emptyList(),
                        null,
                        uris.size,
                        // The image reads start now and are awaited by
                        // whoever shows the draft; results keep stream order.
                        lifecycleScope.async(Dispatchers.IO) {
                            // Reading the lazy decoder here creates it on an IO thread at first
                            // use. Later shares reuse that one instance.
                            val decoder = shareDecoder
                            uris.map { u ->
                                ai.galdator.app.imaging.PickedImages.read(
                                    contentResolver,
                                    u,
                                    decoder,
                                )
                            }
                        },
                    )
            }
            // Set from the IO thread. A newer share replaces a draft that has not been taken yet.
            incomingShare.value = draft
        }
    }

    // An exported chat arriving by ACTION_VIEW (the intent data) or
    // ACTION_SEND (the stream extra). IncomingExport decides what is
    // accepted; accepted documents are copied into the cache off the main
    // thread and published to incomingExport. A failed copy still
    // publishes an arrival, whose opener rethrows the failure.
    private fun receiveExport(intent: Intent?) {
        if (intent == null) return
        // SEND carries the document in the stream extra; every other action uses the intent data.
        // With neither, nothing is received.
        val uri = (
            if (intent.action ==
                Intent.ACTION_SEND
            ) {
                IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                intent.data
            }
            ) ?: return
        // The resolver is asked only when the intent declares no type.
        val declaredType = intent.type ?: contentResolver.getType(uri)
        if (!ai.galdator.app.IncomingExport
                .accepts(intent.action, declaredType, uri.scheme)
        ) {
            return
        }
        lifecycleScope.launch(Dispatchers.IO) {
            // Read before the copy, so both the success and the failure arrival carry it.
            val info = ai.galdator.app.ImportFileInfo.of(contentResolver, uri)
            // Copy the document into the cache rather than holding the Uri.
            runCatching {
                val into = cacheDir
                ai.galdator.app.IncomingExport
                    .copy(
                        { contentResolver.openInputStream(uri) ?: throw java.io.FileNotFoundException(uri.toString()) },
                        into,
                    )
            }
                .fold(
                    onSuccess = { file ->
                        incomingExport.value =
                            ai.galdator.app.IncomingExport.Arrival({ file.inputStream() }, info, file)
                    },
                    onFailure = { e ->
                        incomingExport.value =
                            ai.galdator.app.IncomingExport.Arrival({ throw e }, info, null)
                    },
                )
        }
    }

    override fun onStart() {
        super.onStart()
        foreground = true
        // Warm the selected model on every return to the foreground.
        (application as? ai.galdator.app.GaldatorApplication)?.state?.let { it.warmUp(it.selected) }
    }
    override fun onStop() {
        super.onStop()
        foreground = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The bars are applied before super.onCreate and again on every configuration change.
        applyBars()
        super.onCreate(savedInstanceState)
        // Cold launch: the thread to open, if the intent names one.
        if (savedInstanceState == null) {
            intent?.getStringExtra("open_thread")?.let { openThread.value = it }
        }
        // Cold-launch export or share; a recreated activity has already
        // taken its intent.
        if (savedInstanceState == null) {
            receiveExport(intent)
            receiveShare(intent)
        }
        // Open the one database; a Failed open still carries a usable
        // database, plus the reason.
        val ctx: Context = this
        val opened = ai.galdator.chat.ChatDatabase.open(ctx)
        val db = when (opened) {
            is ai.galdator.chat.ChatDatabase.Open.Ready -> opened.db
            is ai.galdator.chat.ChatDatabase.Open.Failed -> opened.db
        }
        val dao = db.chatDao()
        val app = application as? GaldatorApplication
        // The application keeps the state; a new one is created only
        // when there is none yet.
        val state = app?.state ?: AppState(applicationContext, dao).also { app?.state = it }
        // UI-test seeding, armed only when UiTestSeeding accepts this launch.
        val consumeArm = UiTestSeeding.consumeArm(ctx, intent)
        if (consumeArm && savedInstanceState == null) {
            @Suppress("DEPRECATION")
            val extras: Map<String, Any?> =
                intent?.extras?.let { b -> b.keySet().associateWith { b.get(it) } } ?: emptyMap()
            val plan = UiTestSeeding.plan(extras)
            if (plan != null) {
                val keyDir = java.io.File(filesDir, "uitest-host-keys")
                state.session.uiTestReset()
                if (plan.attestation == "degraded") state.session.uiTestSeededDegraded = true
                if (plan.attestation == "verifyingPending") state.session.uiTestPlantsPendingVerifier = true
                ConfidentialSession.UiTestSeed
                    .of(plan.attestation)
                    ?.let { state.session.uiTestSeed = it }
                (extras["seed_model_host"] as? String)
                    ?.takeUnless { it.isBlank() }
                    ?.let { LocalModelDownloader.hostOverride = it }
                (extras["seed_mobile_data"] as? Boolean)?.let(state.network::uiTestOverrideMobileData)
                // Only seed_offline == true forces false. Any other value passes null.
                state.network.uiTestOverrideSatisfied(if (extras["seed_offline"] == true) false else null)
                // A seeded config is planted during a config reload; the
                // log says whether it was known.
                val config = (extras["seed_config"] as? String)?.takeUnless { it.isBlank() }
                if (config != null) {
                    state.uiTestReloadConfig { r ->
                        Log.w(
                            "galdator",
                            "[uitest] seeded: config $config " +
                                if (ai.galdator.app.UiTestSeeding.plantConfig(config, r)) "planted" else "unknown",
                        )
                    }
                } else {
                    state.uiTestClearConfigNotices()
                }
                // Everything else is applied in one background scope.
                if (config == null) {
                    CoroutineScope(Dispatchers.IO).launch {
                        val applied = ai.galdator.app.UiTestSeeding.apply(
                            plan,
                            state.providerStore,
                            { names -> ai.galdator.app.UiTestSeeding.readKey(keyDir, names) },
                            state::setBraveKey,
                            state::setGroundingEnabled,
                            // First installed model, not catalog order.
                            { state.localCatalog.firstOrNull(state.localStorage::isInstalled) },
                        )

                        // Download seeding: start the first catalog model
                        // unless it is already installed, and note which.
                        val downloadNotes: List<String> =
                            if (!plan.download) {
                                emptyList()
                            } else {
                                val first = state.localCatalog.first()
                                if (state.localStorage.isInstalled(first)) {
                                    "download: ${first.id} already installed"
                                } else {
                                    state.localDownloads.start(first)
                                    "download started: ${first.id}"
                                }.let { listOf(it) }
                            }
                        val notes =
                            applied +
                                downloadNotes +
                                listOfNotNull(plan.attestation?.let { "attestation $it" })
                        // An Ollama kind with a seeded endpoint marks the
                        // seeded local profile as an Ollama server.
                        if (plan.localKind == "ollama" && plan.localEndpoint != null) {
                            state.seedServerKind(
                                "uitest-local",
                                ai.galdator.providers.ServerKind.OLLAMA,
                            )
                        }
                        Log.w(
                            "galdator",
                            "[uitest] seeded: ${notes.joinToString("; ")}" +
                                (plan.localKind?.let { "; local kind $it" } ?: ""),
                        )
                    }
                }
            }
        }
        val files = ai.galdator.chat.AttachmentFiles(java.io.File(filesDir, "attachments"))
        val repository = ChatRepository(
            dao,
            state.search,
            ChatDatabase.maintenance(db, CoroutineScope(Dispatchers.IO)),
            files,
        )
        // Sweep the attachment files once per fresh launch; failures are
        // ignored.
        if (savedInstanceState == null) {
            CoroutineScope(Dispatchers.IO).launch {
                runCatching { repository.sweepAttachmentFiles() }
            }
        }
        // A settled sent-before-confirmed record: resolve the marks in
        // every open chat, then in the store.
        state.session.onRecordSettled = { key, raw ->
            val outcome = SentBeforeConfirmed.Outcome.entries.firstOrNull { it.rawValue == raw }
            if (outcome != null && outcome != SentBeforeConfirmed.Outcome.UNSETTLED) {
                state.openChats.values.forEach { it.resolveSentMarks(key, outcome) }
                CoroutineScope(Dispatchers.IO).launch {
                    runCatching { repository.settleSentBeforeConfirmed(key, outcome) }
                }
            }
        }
        // Second UI-test pass. It runs after the repository exists, because several seeds write
        // through it.
        if (consumeArm && savedInstanceState == null) {
            @Suppress("DEPRECATION")
            val extras: Map<String, Any?> =
                intent?.extras?.let { b -> b.keySet().associateWith { b.get(it) } } ?: emptyMap()
            if (extras["scroll_trace"] == true) ScrollTraceFile.enable(ctx)
            (extras["seed_route"] as? String)
                ?.takeUnless { it.isBlank() }
                ?.let { seedRoute = RouteCodec.decode(it) }
            if (extras["uitesting"] == true) {
                // The Brave key is cleared before grounding is switched off.
                if (extras["seed_no_brave_key"] == true) {
                    // The Brave key is cleared before grounding is switched off.
                    state.setBraveKey("")
                    state.setGroundingEnabled(false)
                }
                state.setDeveloperMode(extras["seed_developer"] == true)
                // Fresh store: delete every chat and clear the list query.
                if (extras["seed_fresh_store"] == true) {
                    // Blocks onCreate until every chat is deleted. The thread seeding launched
                    // below therefore starts from an empty store.
                    kotlinx.coroutines.runBlocking { repository.deleteAll() }
                    state.listSearchMemory.query = ""
                }
                // Storage and RAM overrides (RAM is seeded in GB).
                state.setUiTestAvailableMB(extras["seed_available_mb"] as? Int)
                // 1073741824 bytes is 2^30. Multiplying by a Long literal keeps this in Long, so 4
                // gives 4294967296 with no Int overflow.
                state.setUiTestTotalBytes((extras["seed_ram_gb"] as? Int)?.let { it * 1073741824L })
                // Scripted reply: StreamingReplyFixture.MARKDOWN in place
                // of the real chat stream.
                state.setUiTestScriptedReply(
                    StreamingReplyFixture.MARKDOWN
                        .takeIf { extras["seed_stream_reply"] == true },
                )
                // Overrides the Brave web_search endpoint.
                (extras["seed_brave_endpoint"] as? String)
                    ?.takeUnless { it.isBlank() }
                    ?.let { BraveWebSearchTool.endpoint = it }
            }
            // A long-thread seed takes precedence over the fixture threads.
            val seedPlan = UiTestSeeding.plan(extras)
            val longThread = seedPlan?.longThread
            if (longThread != null) {
                CoroutineScope(Dispatchers.IO).launch {
                    val note = UiTestSeeding.seedLongThread(repository, longThread)
                    Log.w("galdator", "[uitest] $note")
                }
            } else if (seedPlan != null && seedPlan.threads) {
                CoroutineScope(Dispatchers.IO).launch {
                    val note = UiTestSeeding.seedFixtureThreads(repository)
                    Log.w("galdator", "[uitest] $note")
                }
            }
            // Runs in addition to the long-thread or fixture seeding, in its own scope, with no
            // ordering between them.
            seedPlan?.manyThreads?.let { n ->
                CoroutineScope(Dispatchers.IO).launch {
                    val note = UiTestSeeding.seedManyThreads(repository, n)
                    Log.w("galdator", "[uitest] $note")
                }
            }
        }
        // Skipped when a UI-test launch is running.
        if (!consumeArm || intent?.extras?.getBoolean("uitesting") != true) {
            state.healRetiredNearAIModelsFromLive()
        }
        // Null for a Ready open. A Failed open passes its reason on to Root.
        val degraded = (opened as? ChatDatabase.Open.Failed)?.reason
        // Copied once here. Root receives the route decoded at launch, or null.
        val route = seedRoute
        setContent {
            val appearance by state.settings.appearanceChanges.collectAsState()
            // Read so that an appearance change recomposes the theme.
            appearance
            GaldatorTheme(
                state.settings.appTintColor,
                state.settings.appFontDesign,
                state.settings.appFontSize,
                state.settings.appFontWidth,
                true,
            ) {
                Root(state, repository, degraded, route, openThread, incomingExport, incomingShare)
            }
        }
    }

    private fun applyBars() {
        val style = DARK_BARS
        enableEdgeToEdge(style, style)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Re-apply the bars after every configuration change.
        applyBars()
    }
}

const val SHORT_PHONE_DP = 640

/** Snap fractions for the sheet showing [top].
 * Where and ReasoningLevels collapse to a single stop at a font scale of 1.5 or more, or when
 * [screenHeightDp] is at most [SHORT_PHONE_DP]. */
fun sheetTops(top: Route?, whereFirstRun: Boolean, fontScale: Float, screenHeightDp: Int = Int.MAX_VALUE): List<Float> =
  when {
    // Trust keeps one stop whatever the font scale or screen height.
    top is Route.Trust -> listOf(SheetDetents.LARGE)
    (top is Route.Where || top is Route.ReasoningLevels) &&
      (fontScale >= 1.5f || screenHeightDp <= SHORT_PHONE_DP) -> listOf(SheetDetents.LARGE)
    // This must stay before the general Where branch, or a first run would get 0.34.
    top is Route.Where && whereFirstRun -> listOf(SheetDetents.FIRST_RUN, SheetDetents.LARGE)
    top is Route.Where || top is Route.ReasoningLevels -> listOf(SheetDetents.WHERE, SheetDetents.LARGE)
    else -> listOf(SheetDetents.MEDIUM, SheetDetents.LARGE)
  }

// Depth of a route for page transitions; no route and chat are the floor at 0.
fun routeLevel(r: Route?): Int =
  when (r) {
    null, is Route.Chat -> 0
    Route.Threads, Route.Where, Route.Settings, Route.Trust -> 1
    is Route.PlacesManage, Route.NearImport -> 3
    Route.CloudKeyPicker -> 4
    else -> 2
  }

// Walks up parentOf to the first route at level 1 or below; gives up after a fixed number of steps
// in case the parent chain ever loops.
private fun pageSwapRoot(parentOf: (Route) -> Route?, route: Route): Route? {
  var r = route
  repeat(8) {
    if (routeLevel(r) <= 1) return r
    r = parentOf(r) ?: return null
  }
  return null
}

// SWAP between routes under different roots; within one root, PUSH when going deeper, POP otherwise.
fun pageSwap(from: Route, to: Route, parentOf: (Route) -> Route?): PageSwap {
  // Two routes that both fail to find a root each give null, so they count as the same root and
  // never SWAP.
  if (pageSwapRoot(parentOf, from) != pageSwapRoot(parentOf, to)) return PageSwap.SWAP
  // Equal levels give POP, not PUSH.
  return if (routeLevel(to) > routeLevel(from)) PageSwap.PUSH else PageSwap.POP
}

internal var foreground = false

/** With a [fraction], the content gets a fixed height taken from the window height; without one,
 * it covers the window from where this sheet's top is laid out down to the bottom. */
@Composable
private fun SheetContent(bottomInset: Dp, fraction: Float? = null, content: @Composable () -> Unit) {
  val density = LocalDensity.current
  val windowInfo = LocalWindowInfo.current
  // top of the sheet in window coordinates, reported by the full-size Box below
  var sheetTopY by remember { mutableFloatStateOf(0f) }
  // Before the first layout pass sheetTopY is still 0, so the content covers the whole window
  // height until the reported top shrinks it. For example, a 2400 px window with the top at 600 px
  // gives 1800 px, and a top below the window clamps to 0.
  val covered = with(density) { (windowInfo.containerSize.height.toFloat() - sheetTopY).coerceAtLeast(0f).toDp() }
  if (fraction != null) {
    // Height is window height × 0.88 × fraction, minus the bottom inset and 28 dp. For example,
    // 2000 px × 0.88 × 0.475 gives 836 px before those subtractions.
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .height(with(density) { (windowInfo.containerSize.height.toFloat() * 0.88f * fraction).toDp() } - bottomInset - 28.dp)
        .padding(bottom = bottomInset)
        .consumeWindowInsets(WindowInsets.statusBars),
      contentAlignment = Alignment.TopStart,
    ) { content() }
  } else {
    Box(modifier = Modifier.fillMaxSize().onGloballyPositioned { sheetTopY = it.boundsInWindow().top }, contentAlignment = Alignment.TopStart) {
      Box(
        modifier = Modifier
          .fillMaxWidth()
          .height(covered)
          .padding(bottom = bottomInset)
          .consumeWindowInsets(WindowInsets.statusBars),
        contentAlignment = Alignment.TopStart
      ) { content() }
    }
  }
}

/** Resolves the open sheet and fills the panel — see [SheetPages]. */
@Composable
internal fun sheetPagesContent(
    closing: Route?,
    last: Route?,
    route: MutableState<Route?>,
    parentOf: (Route) -> Route?,
    backPreview: BackPreview?,
    backActive: MutableState<Boolean>,
    backProgress: MutableState<Float>,
    backFromRight: MutableState<Boolean>,
    sheetContent: @Composable (Route) -> Unit,
) {
    // Hidden from accessibility while [closing] is set.
    Box(modifier = Modifier.semantics { if (closing != null) hideFromAccessibility() }) {
        // Falls back to the sheet's own route when [last] is null.
        (last ?: route.value)?.let {
            // A page seeks toward its parent only while a back gesture runs and previews a page,
            // not the whole sheet.
            SheetPages(
                page = it,
                parentOf = parentOf,
                seeking = backActive.value && backPreview == BackPreview.PAGE,
                progress = backProgress.value,
                fromRightEdge = backFromRight.value,
                content = { page -> sheetContent(page) },
            )
        }
    }
}


/**
 * Back inside the import flow cancels the import before leaving. Any other route goes straight to
 * its parent.
 */
internal fun rootBackAction(
    app: AppState,
    context: Context,
    route: MutableState<Route?>,
    currentThreadId: MutableState<String?>,
    formOpener: MutableState<Route?>,
) {
    // Only NearImport has work to abandon. Other routes have nothing to cancel on back.
    if (currentRoute(route) == Route.NearImport) {
        // The import is cancelled against the cache directory before leaving, and the result of
        // that cancel is passed on to importLeft.
        importLeft(currentThreadId, route, app.chatImport.cancel(context.cacheDir))
    } else {
        setRoute(route, formParent(formOpener))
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
    return state.value
}

private fun attachmentList(state: State<List<AttachmentEntity>>): List<AttachmentEntity> {
    return state.value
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
    return state.value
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

internal fun setString(state: MutableState<String?>, value: String) {
    state.value = value
}

internal fun setRoute(state: MutableState<Route?>, value: Route) {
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
    return state.value
}

private fun setShareDraft(state: MutableState<ShareIn.Draft?>, value: ShareIn.Draft) {
    state.value = value
}

private fun shareDraft(state: State<ShareIn.Draft?>): ShareIn.Draft? {
    return state.value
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
    return state.value
}

private fun sheetProgress(state: State<Float>): Float {
    return state.value
}

private fun providerList(state: State<List<Provider>>): List<Provider> {
    return state.value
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
    return state.value
}

private fun progressPercent(state: State<Int>): Int {
    return state.value
}

internal fun updatedAtMillis(state: State<Long>): Long {
    return state.value
}

private fun isSearching(state: State<Boolean>): Boolean {
    return state.value
}

private fun errorText(state: State<String>): String {
    return state.value
}

private fun downloadQueue(state: State<List<OllamaDownloadCenter.Download>>): List<OllamaDownloadCenter.Download> {
    return state.value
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
