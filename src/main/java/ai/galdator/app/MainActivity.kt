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
                if (plan.attestation == "degraded") state.session.setUiTestSeededDegraded(true)
                if (plan.attestation == "verifyingPending") state.session.setUiTestPlantsPendingVerifier(true)
                ConfidentialSession.UiTestSeed
                    .of(plan.attestation)
                    ?.let(state.session::setUiTestSeed)
                (extras["seed_model_host"] as? String)
                    ?.takeUnless { it.isBlank() }
                    ?.let { LocalModelDownloader.setHostOverride(it) }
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
                    state.listSearchMemory.setQuery("")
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
                    ?.let { BraveWebSearchTool.setEndpoint(it) }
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
