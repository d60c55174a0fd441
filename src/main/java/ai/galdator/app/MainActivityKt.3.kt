package ai.galdator.app

import ai.galdator.app.imaging.ImageClip
import ai.galdator.app.imaging.ImageShare
import ai.galdator.app.imaging.IsolatedImageDecoder
import ai.galdator.app.imaging.ShareIn
import ai.galdator.app.imaging.chooser
import ai.galdator.app.imaging.clipData
import ai.galdator.chat.ChatRepository
import ai.galdator.chat.ThreadEntity
import ai.galdator.chat.ThreadPreview
import ai.galdator.confidential.EncryptedModelCTA
import ai.galdator.inference.LlmError
import ai.galdator.inference.ReasoningLevel
import ai.galdator.providers.AddEditProviderModel
import ai.galdator.providers.CellularDownloadGate
import ai.galdator.providers.CellularDownloadRequest
import ai.galdator.providers.KnownModel
import ai.galdator.providers.LocalModelCatalog
import ai.galdator.providers.LocalModelDownloader
import ai.galdator.providers.ModelBrowserDoor
import ai.galdator.providers.ModelBrowserQuery
import ai.galdator.providers.OllamaDownloadCenter
import ai.galdator.providers.PlacesKeysBadge
import ai.galdator.providers.Provider
import ai.galdator.providers.ProviderCapability
import ai.galdator.providers.ProviderHealing
import ai.galdator.providers.ProviderPresets
import ai.galdator.providers.WhereLocality
import ai.galdator.providers.WhereProviderPresentation
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import java.net.URI
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking

// Draws the screen for the given route and wires the callbacks that screen needs.
@Composable
private fun routeContent(
    chatId: MutableState<String?>,
    route: MutableState<Route>,
    chatEpoch: MutableState<Int>,
    repository: ChatRepository,
    appState: AppState,
    activity: Activity,
    context: Context,
    threads: List<ThreadEntity>,
    provider: Provider?,
    ui: ReasoningUi,
    snapshot: TrustSnapshot?,
    onRecheckTrust: () -> Unit,
    groundingEnabled: State<Boolean>,
    firstRunForm: MutableState<Boolean>,
    catalogTick: State<*>,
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
    current: Route?,
) {
    // Each screen is drawn inside a trace section named after its route. A null route draws
    // nothing.
    NavTrace.section("screen:" + NavTrace.name(current)) {
        when (current) {
            null -> Unit
            Route.Threads -> ThreadsScreen(
                threads = visibleThreads.value,
                onOpen = { id ->
                    chatId.value = id
                    route.value = Route.Chat(id)
                },
                onNew = { startNewChat(appState, chatEpoch, repository, chatId, route, activity) },
                onBack = { toChat(chatId, route) },
                haptics = appState.settings.shouldPlayHaptics,
                onRename = appState::renameThread,
                search = { query -> repository.search(query) },
                onDelete = { id ->
                    appState.openChats[id]?.threadDeleted()
                    runBlocking { repository.deleteThread(id) }
                    appState.forgetKeptConversations()
                    if (id == chatId.value) {
                        // The cleared id is no longer current before newChat runs, and the route
                        // then points at the thread newChat returns. Before this, open chats were
                        // told of the deletion and runBlocking waited for the row to go, so kept
                        // conversations are forgotten only after the delete.
                        chatId.value = null
                        route.value = Route.Chat(newChat(repository, chatId))
                    }
                },
                previews = previews.value.associate { it.threadId to it.content },
                query = appState.listSearchMemory.query,
                onQueryChange = { appState.listSearchMemory.query = it },
                freshOpens = appState.listSearchMemory.freshOpens,
                onResult = { query, result -> openSearchResult(appState, repository, chatId, route, query, result) },
            )
            is Route.Chat -> key(current.threadId, chatEpoch.value) {
                // The view model is keyed by thread id, so each thread keeps its own
                // ChatViewModel. A new chatEpoch rebuilds this block, but the same key returns the
                // stored model, and the factory runs only when none exists yet.
                val model: ChatViewModel = viewModel(key = current.threadId) {
                    createChatViewModel(repository, current, appState, this)
                }
                // The application context outlives the activity, so the decoder and notification
                // path don't hold on to the activity.
                val appContext = context.applicationContext
                val notificationPermission = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestPermission(),
                ) { }
                val askedPermission = rememberSaveable { mutableStateOf(false) }
                // This is reassigned on every recomposition so the callback always sees the
                // current route, launcher and permission flag.
                model.onTurn = { background, outcome, text ->
                    onTurnEnded(appContext, notificationPermission, current, askedPermission, background, outcome, text)
                }
                val messages by repository.messages(current.threadId).collectAsState(null)
                // This is keyed on the message count, so refresh runs when messages are added or
                // removed but not when an existing message changes while the count stays the same.
                // A null value means the list has not loaded yet, which is different from an empty
                // thread.
                LaunchedEffect(messages?.size) { model.refresh(messages) }
                val attachments by repository.attachments(current.threadId).collectAsState(emptyList())
                // This re-runs when the attachment list changes or the message count changes, so
                // attachments of newly added messages get picked up.
                LaunchedEffect(attachments, messages?.size) { model.refreshAttachments(attachments) }
                // Deep-link resolved here; ChatScreen scrolls on a known message.
                val target = remember(current.threadId) { appState.deepLink.consume(current.threadId) }
                val decoder = remember { IsolatedImageDecoder(appContext) }
                // The photo picker awaits this deferred. The result callback completes it and then
                // clears it, so a late result can't complete a stale waiter.
                // PickMultipleVisualMedia(10) allows at most 10 items and returns an empty list on
                // cancel.
                val pickWaiter = remember { mutableStateOf<CompletableDeferred<List<Uri>>?>(null) }
                val pickMedia = rememberLauncherForActivityResult(
                    ActivityResultContracts.PickMultipleVisualMedia(10),
                ) { uris ->
                    pickWaiter.value?.complete(uris)
                    pickWaiter.value = null
                }
                // This works like pickWaiter. TakePicture reports false when nothing was saved,
                // for example on cancel.
                val shotWaiter = remember { mutableStateOf<CompletableDeferred<Boolean>?>(null) }
                val takePicture = rememberLauncherForActivityResult(
                    ActivityResultContracts.TakePicture(),
                ) { saved ->
                    shotWaiter.value?.complete(saved)
                    shotWaiter.value = null
                }
                // This checks once whether any app handles image capture. When none does, onCamera
                // is null and no camera action is offered.
                val canCapture = remember {
                    Intent("android.media.action.IMAGE_CAPTURE").resolveActivity(context.packageManager) != null
                }
                val scope = rememberCoroutineScope()
                val focusTick = chatFocus.value
                val draft = sharedDraft.value
                val onCamera = if (canCapture) {
                    remember(context, takePicture, decoder) { cameraCapture(context, takePicture, decoder, shotWaiter) }
                } else {
                    null
                }
                // A missing thread or a blank title falls back to "chat".
                val title = threads.firstOrNull { it.id == current.threadId }?.title?.takeIf { it.isNotBlank() } ?: "chat"
                val modelLabel = provider?.let { WhereProviderPresentation.modelLabel(it) }
                val chipPlace = provider?.let { WhereProviderPresentation.chipPlace(it) }
                val locality = provider?.let { WhereLocality.of(it) }
                // The fraction and waiting label exist only while a job is tracked for the local
                // model id.
                val downloadFraction = provider?.localModelID?.let { localJobs.value[it] }?.fraction
                val waitingLabel = provider?.localModelID?.let { localJobs.value[it] }?.let { job ->
                    CellularDownloadGate.waitingLabel(job.network, job.parked)
                }
                // The model card action is null, so it is hidden, when the provider has no model
                // name.
                val onModelCard: (() -> Unit)? = if (!provider?.model.isNullOrEmpty()) {
                    { modelCard.value = appState.activeModelCard() }
                } else {
                    null
                }
                // This is offered only for a local model that is neither downloading nor
                // installed. Non-local providers never get it.
                val offerDownload = provider?.localModelID?.let { id ->
                    localJobs.value[id] == null && id !in installedLocal.value
                } ?: false
                // With no provider this reports true. The value is recomputed when the route
                // changes, so returning from a form that added a key updates it.
                val hasKey = remember(provider, route.value) {
                    provider?.let { appState.credentials.hasCredential(it) } ?: true
                }
                val offerImageDownload = remember(provider, installedLocal.value, localJobs.value) {
                    provider != null && imageDownloadOffered(
                        appState.localImagesNeedSecondDownload(provider),
                        provider.localModelID?.let { localJobs.value[it] } != null,
                    )
                }
                // A local model that can see images, offered when the current one refuses them.
                val imageFallback = provider?.takeIf { appState.imagesRefused(it) }?.let { refused ->
                    providers.value.firstOrNull {
                        // This picks the first other local provider that can see images. When
                        // there is none, imageSwitch stays null and no switch is offered.
                        it.isLocal && it.id != refused.id && appState.canSeeImages(it)
                    }
                }
                val imageSwitch = imageFallback?.let { local ->
                    WhereProviderPresentation.modelLabel(local) to { useLocalForImages(appState, local) }
                }
                // The error URL is reduced to its host, and a URL that URI can't parse gives a
                // null host instead of throwing. groundingFallback is true only when grounding is
                // on and the provider lacks built-in grounding.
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
                            // Without a Brave key the chip opens search settings. With a key it
                            // toggles grounding.
                            route.value = Route.Search
                        } else {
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
                        photoPicker(pickMedia, pickWaiter, appContext, decoder)
                    },
                    onShareImage = { img ->
                        repository.attachmentFiles?.resolve(img.path)?.takeIf { it.isFile }?.let { file ->
                            val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
                            // The FileProvider authority is the package name plus ".files".
                            // getUriForFile throws if that doesn't match a declared provider path.
                            // A missing path or non-file target does nothing.
                            context.startActivity(ImageShare.of(uri.toString(), img.mime).chooser())
                        }
                    },
                    onCopyImage = { img ->
                        repository.attachmentFiles?.resolve(img.path)?.takeIf { it.isFile }?.let { file ->
                            val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
                            // This uses the same authority and the same do-nothing rule for
                            // missing files as sharing.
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
            Route.Where -> {
                // Read here so the sheet recomposes when these change.
                phoneWarmth.value
                catalogTick.value
                val phoneReadsImages = LocalModelCatalog.phoneReadsImages(
                    providers.value.any { appState.localImagesNeedSecondDownload(it) },
                )
                // WhereSheet takes its first sixteen arguments by position, several of them
                // lambdas of the same shape. Reordering them compiles as long as the types line
                // up, so any change must follow the parameter order exactly.
                WhereSheet(
                    { p -> appState.isPhoneWarm(p) },
                    { p -> appState.canSeeImages(p) },
                    appState::localModelFor,
                    appState::readinessOf,
                    phoneReadsImages,
                    providers.value,
                    activeId.value,
                    problem.value,
                    appState::selectProvider,
                    {
                        appState.dismissProblem()
                        toChat(chatId, route)
                    },
                    appState::removeProvider,
                    { id -> route.value = Route.Download(id) },
                    appState.recentlyUsed(),
                    { recent ->
                        appState.activateRecent(recent)
                        toChat(chatId, route)
                    },
                    { presetName, start ->
                        firstRunForm.value = false
                        // Opening from the sheet clears the first-run flag, so back follows
                        // formParent instead of jumping to the chat.
                        route.value = Route.AddPlace(presetName, start)
                    },
                    { push ->
                        firstRunForm.value = true
                        // The first-run flag makes the form's back action return to the chat. A
                        // cloud-key push opens the key picker; otherwise the form starts on the
                        // computer option.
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
                    onReasoningLevels = { route.value = Route.ReasoningLevels },
                    getPolicy = { locality -> wherePolicy(appState, catalogTick, locality) },
                    ollamaReachable = ollamaReachable.value,
                    ollamaStatus = ollamaStatus.value,
                    onOllamaRetry = appState::recheckOllama,
                    ollamaDownloads = ollamaDownloads.value,
                    onCancelOllama = { appState.downloads.cancel(it) },
                    onActivate = { row ->
                        appState.activate(row.modelID, row.provider)
                        toChat(chatId, route)
                    },
                    onUnequip = { row -> appState.unequip(row.modelID, row.provider) },
                    onAskUnequip = { row -> askUnequip(appState, equipNotice, row) },
                    onOllamaRefresh = appState::refreshOllamaModels,
                    whereTick = whereTick.intValue,
                    onStartOllama = { ref, base -> appState.downloads.start(ref, base) },
                    equipNotice = equipNotice.value,
                    onDismissNotice = { equipNotice.value = null },
                    localFractions = localJobs.value.mapValues { it.value.fraction },
                    localNames = localJobs.value.mapValues { it.value.model.displayName },
                    localErrors = localErrors.value,
                    onDeleteLocal = appState.localStorage::delete,
                    onLocalInstalled = appState.localStorage::isInstalled,
                    installedBytes = { appState.localStorage.installedBytes(it.id) },
                    availableMB = appState.availableMBForUi(),
                    totalMemBytes = appState.totalMemBytes(),
                    onStartLocal = {
                        appState.startAndSelect(it)
                        if (appState.pendingCellularDownload.value == null) {
                            // startAndSelect may park the download behind a cellular question. In
                            // that case the sheet stays up so the question can be answered;
                            // otherwise the user goes straight to the chat.
                            toChat(chatId, route)
                        }
                    },
                    onCancelLocal = { appState.localDownloads.cancel(it) },
                    localFit = appState::localFit,
                    cellularRequest = cellularRequest.value,
                    onCellularAnswer = { network ->
                        appState.answerCellularDownload(network)
                        if (network != null) {
                            // A null network means the cellular download was declined, so the
                            // sheet stays open. Any chosen network returns to the chat.
                            toChat(chatId, route)
                        }
                    },
                    parkedIds = localJobs.value.filterValues { it.parked }.keys,
                )
            }
            Route.ReasoningLevels -> {
                val choice = provider?.let(appState::reasoningChoice)
                // When there is no provider, no reasoning choice or no bar, this redirects to
                // Where during composition instead of drawing an empty page.
                if (choice == null || ui.bar == null) {
                    route.value = Route.Where
                } else {
                    // The pick handler stores null when the chosen level equals the control's
                    // default, so the default is kept as the absence of a choice.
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
                // The form model is rebuilt only when the route value changes, so recompositions
                // keep what the user has typed. A null custom means the preset path. The preset is
                // matched by name and is null when no preset has that name.
                val addModel = remember(current) {
                    AddEditProviderModel(
                        mode = AddEditProviderModel.Mode.Add,
                        openCustom = current.custom != null,
                        custom = current.custom ?: AddEditProviderModel.CustomStart.COMPUTER,
                        preset = current.presetName?.let { name -> Provider.presets.firstOrNull { it.name == name } },
                    ).apply {
                        setStore(appState.providerStore)
                        setCatalogStore(appState.catalogStore)
                    }
                }
                // A form opened from the first-run push returns to the chat and clears the flag.
                // Any other form goes back through formParent(formRoute).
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
                // If the place was removed while its edit route is still set, this falls back to
                // Where.
                val place = providers.value.firstOrNull { it.id == current.providerId }
                if (place == null) {
                    route.value = Route.Where
                } else {
                    // The edit model captures place as it was when this route was first drawn.
                    // Later changes to the provider list don't rebuild it while the route stays
                    // the same.
                    val editModel = remember(current) {
                        AddEditProviderModel(mode = AddEditProviderModel.Mode.Edit(place)).apply {
                            setStore(appState.providerStore)
                            setCatalogStore(appState.catalogStore)
                        }
                    }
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
            // refreshTrust runs once each time this branch is entered. Without a snapshot the page
            // can't draw, so it returns to the chat.
            Route.Trust -> {
                LaunchedEffect(Unit) { appState.refreshTrust() }
                if (snapshot == null) {
                    toChat(chatId, route)
                } else {
                    val localContext = LocalContext.current
                    val cta = remember(providers.value, route.value) {
                        val nearAI = ProviderHealing.nearAIProvider(providers.value, activeId.value)
                        // The second argument is true only when a NearAI provider exists and its
                        // credential facts report byID.
                        EncryptedModelCTA.resolve(nearAI, nearAI != null && appState.credentials.facts(nearAI).byID)
                    }
                    TrustScreen(
                        snapshot,
                        { toChat(chatId, route) },
                        onRecheckTrust,
                        { script ->
                            localContext.getSystemService(ClipboardManager::class.java)
                                .setPrimaryClip(ClipData.newPlainText("galdator_verify.py", script))
                        },
                        cta,
                        { picked ->
                            val next: Route = when (picked) {
                                is EncryptedModelCTA.SwitchToNearAI ->
                                    Route.Browse(picked.provider.id, encryptedOnly = true)
                                is EncryptedModelCTA.AddNearAIKey -> {
                                    // Trust is recorded as the form opener for the back action. An
                                    // existing NearAI place is edited; otherwise the NearAI preset
                                    // is added by name.
                                    formRoute.value = Route.Trust
                                    picked.existing?.let { Route.EditPlace(it.id) }
                                        ?: Route.AddPlace(Provider.nearAI.name, null)
                                }
                            }
                            route.value = next
                        },
                    )
                }
            }
            Route.Settings -> SettingsRootScreen(
                placeCount = WhereLocality.managed(providers.value).size,
                showDetails = showDetails.value,
                onShowDetails = appState::setShowDetails,
                onAppearance = { route.value = Route.Appearance },
                onChats = { route.value = Route.ChatsSettings },
                onSearch = { route.value = Route.Search },
                onPlaces = { route.value = Route.PlacesHub },
                onCredits = { route.value = Route.Credits },
                onBack = { toChat(chatId, route) },
            )
            Route.Appearance -> AppearanceSettingsScreen(
                settings = appState.settings,
                onBack = { route.value = Route.Settings },
            )
            // Delete-all follows the same order as a single delete: notify open chats, wait for
            // the delete, forget kept conversations, clear the id, then start a new chat. The
            // route is left unchanged here.
            Route.ChatsSettings -> ChatsSettingsScreen(
                settings = appState.settings,
                onDeleteAll = {
                    appState.openChats.values.forEach { it.threadDeleted() }
                    runBlocking { repository.deleteAllThreads() }
                    appState.forgetKeptConversations()
                    chatId.value = null
                    newChat(repository, chatId)
                },
                onBack = { route.value = Route.Settings },
                onImport = {
                    appState.chatImport.opened(ChatImportRunner.Opener.SETTINGS)
                    route.value = Route.NearImport
                },
                onSystemPrompt = { route.value = Route.SystemPrompt },
            )
            Route.NearImport -> {
                val localContext = LocalContext.current
                val importState by appState.chatImport.state.collectAsState()
                val scope = rememberCoroutineScope()
                // OpenDocument returns a null uri on cancel, and that null is passed on to
                // importChatDocument. The pick is limited to JSON and octet-stream types.
                val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
                    importChatDocument(appState, scope, localContext, repository, hostContext, uri)
                }
                val chatImport = appState.chatImport
                NearImportScreen(
                    state = importState,
                    onPick = { pick.launch(arrayOf("application/json", "application/octet-stream")) },
                    onRetry = chatImport::retry,
                    onDone = {
                        appState.chatImport.done()?.let { opener ->
                            IncomingExport.discard(localContext.cacheDir)
                            // The cached export is discarded and the page closed only when done()
                            // returns an opener. A null result leaves the import screen up.
                            importLeft(chatId, route, opener)
                        }
                    },
                    onRestart = { restartImport(appState, localContext) },
                    onCancel = {
                        importLeft(chatId, route, appState.chatImport.cancel(localContext.cacheDir))
                    },
                )
            }
            Route.SystemPrompt -> SystemPromptScreen(
                settings = appState.settings,
                onBack = { route.value = Route.ChatsSettings },
            )
            Route.Search -> SearchSettingsScreen(
                provider != null && ProviderCapability.BUILT_IN_GROUNDING in provider.capabilities,
                appState.braveKey(),
                groundingEnabled.value,
                { appState.setBraveKey(it) },
                appState::setGroundingEnabled,
                { Clipboard.copySensitive(context, it) },
                onBack = { route.value = Route.Settings },
            )
            Route.Credits -> CreditsScreen(onBack = { route.value = Route.Settings })
            Route.PlacesHub -> {
                val homeCount = providers.value.count { WhereLocality.of(it) == WhereLocality.HOME }
                val cloud = providers.value.filter { WhereLocality.of(it) == WhereLocality.CLOUD }
                // A cloud place counts as keyed if it has its own credential or a non-blank
                // credential for its endpoint. For example, 3 cloud places with 2 keyed give the
                // badge (2, 1).
                val keyed = cloud.count {
                    appState.credentials.hasCredential(it) ||
                        !appState.credentials.credential(it.endpoint).isNullOrBlank()
                }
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
                places = providers.value.filter { WhereLocality.of(it) == current.locality },
                subtitle = { p ->
                    placeManageSubtitle(
                        p,
                        appState.storedKind(p),
                        appState.hasKey(p) || !appState.credentialForEndpoint(p.endpoint).isBlank(),
                    )
                },
                onAdd = {
                    val next = if (current.locality == WhereLocality.HOME) {
                        // Only the home form records this list as its opener, so back returns
                        // here. Cloud places go through the key picker instead.
                        formRoute.value = current
                        Route.AddPlace(null, AddEditProviderModel.CustomStart.COMPUTER)
                    } else {
                        Route.CloudKeyPicker
                    }
                    route.value = next
                },
                onEdit = { id -> editManagedPlace(current, formRoute, route, id) },
                onRemove = appState::removeProvider,
                onBack = { route.value = Route.PlacesHub },
            )
            // Back goes to Where during first run, otherwise to the cloud places list.
            Route.CloudKeyPicker -> CloudKeyProviderPickerScreen(
                appState.credentials.presetsWithoutKey(),
                { name ->
                    formRoute.value = FormOpener.fromCloudKeyPicker(firstRunForm.value)
                    route.value = Route.AddPlace(name, null)
                },
                {
                    formRoute.value = FormOpener.fromCloudKeyPicker(firstRunForm.value)
                    route.value = Route.AddPlace(null, AddEditProviderModel.CustomStart.CLOUD_KEY)
                },
                onBack = {
                    route.value = if (firstRunForm.value) Route.Where else Route.PlacesManage(WhereLocality.CLOUD)
                },
            )
            is Route.Browse -> {
                // This looks in the saved providers first, then falls back to the presets, so a
                // preset not yet saved can still be browsed. An unknown id goes back to Where.
                val place = providers.value.firstOrNull { it.id == current.providerId }
                    ?: Provider.presets.firstOrNull { it.id == current.providerId }
                if (place == null) {
                    route.value = Route.Where
                } else if (current.encryptedOnly) {
                    // The encrypted picker is reached from the Trust page's call to action, so its
                    // back action returns to Trust.
                    val credential = appState.browseCredential(place)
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
                    val door = appState.browseDoor(place)
                    // The filters are showOnly plus VISION when imagesOnly is set. For example,
                    // showOnly {TOOLS} with imagesOnly gives {TOOLS, VISION}.
                    val query = ModelBrowserQuery(
                        filters = current.showOnly +
                            (if (current.imagesOnly) setOf(ModelBrowserQuery.Filter.VISION) else emptySet()),
                    )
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
                // Downloads need a saved provider; if the id is gone, this returns to Where.
                val place = providers.value.firstOrNull { it.id == current.providerId }
                if (place == null) {
                    route.value = Route.Where
                } else {
                    // A model is activated both when an installed one is chosen and when a pull
                    // finishes.
                    OllamaDownloadScreen(
                        provider = place,
                        downloads = appState.downloads,
                        onBack = { route.value = Route.Where },
                        imagesOnly = ModelBrowserQuery.Filter.VISION in browseFilters.value,
                        onUse = { ref -> appState.activate(ref, place) },
                        onPulled = { ref -> appState.activate(ref, place) },
                    )
                }
            }
        }
    }
}
