package ai.galdator.app

import ai.galdator.app.imaging.PhoneImageLedger
import ai.galdator.chat.ChatDao
import ai.galdator.chat.ChatRepository
import ai.galdator.chat.search.ChatListSearchMemory
import ai.galdator.chat.search.ChatSearchResult
import ai.galdator.chat.search.ChatSearchService
import ai.galdator.chat.search.RoomChatSearchSource
import ai.galdator.chat.search.TranscriptDeepLink
import ai.galdator.confidential.AuditIndex
import ai.galdator.confidential.ConfidentialSession
import ai.galdator.confidential.SealedModels
import ai.galdator.confidential.TeeContext
import ai.galdator.inference.GenerationTransport
import ai.galdator.inference.LiteRTTransport
import ai.galdator.inference.LocalDefaults
import ai.galdator.inference.LocalEngineCache
import ai.galdator.inference.LocalEngineResidency
import ai.galdator.inference.LocalGenerationGate
import ai.galdator.inference.OpenAiTransport
import ai.galdator.inference.ReasoningControl
import ai.galdator.inference.ReasoningEffort
import ai.galdator.inference.ReasoningLevel
import ai.galdator.inference.StreamCallbacks
import ai.galdator.ondevice.BackendLadder
import ai.galdator.ondevice.LiteRtLmEngineFactory
import ai.galdator.providers.AddEditProviderModel
import ai.galdator.providers.AndroidKeystoreCipher
import ai.galdator.providers.CellularDownloadGate
import ai.galdator.providers.CellularDownloadRequest
import ai.galdator.providers.ConfigStore
import ai.galdator.providers.DownloadNetwork
import ai.galdator.providers.EndpointDirectory
import ai.galdator.providers.EndpointModelCatalog
import ai.galdator.providers.Equipped
import ai.galdator.providers.FirstSendKindProbe
import ai.galdator.providers.HomeCapabilityRefresh
import ai.galdator.providers.HomeServerProbe
import ai.galdator.providers.ImagePath
import ai.galdator.providers.KeyPresence
import ai.galdator.providers.Keystore
import ai.galdator.providers.KnownModel
import ai.galdator.providers.LiveCatalogStore
import ai.galdator.providers.LocalMemory
import ai.galdator.providers.LocalModel
import ai.galdator.providers.LocalModelCatalog
import ai.galdator.providers.LocalModelDownloader
import ai.galdator.providers.LocalModelStorage
import ai.galdator.providers.LocalServerKind
import ai.galdator.providers.LocalWarmUpPolicy
import ai.galdator.providers.ModelBrowserDoor
import ai.galdator.providers.ModelBrowserListing
import ai.galdator.providers.ModelBrowserQuery
import ai.galdator.providers.ModelCapabilities
import ai.galdator.providers.ModelCatalog
import ai.galdator.providers.NearAIModelCatalog
import ai.galdator.providers.OllamaAdapter
import ai.galdator.providers.OllamaDownloadCenter
import ai.galdator.providers.PhoneImageMemory
import ai.galdator.providers.Provider
import ai.galdator.providers.ProviderConfigProjection
import ai.galdator.providers.ProviderCredentials
import ai.galdator.providers.ProviderHealing
import ai.galdator.providers.ProviderRecents
import ai.galdator.providers.ServerKind
import ai.galdator.providers.WhereGetPolicy
import ai.galdator.providers.WhereLocality
import ai.galdator.providers.WhereProviderPresentation
import ai.galdator.providers.WhereRecentEntry
import ai.galdator.providers.fromCapabilitySet
import ai.galdator.providers.unequipping
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.StatFs
import android.util.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Whether the app's most recent recorded exit was a low-memory kill. */
internal fun lastExitWasLowMemory(context: Context): Boolean {
    // getHistoricalProcessExitReasons needs API 30 (R); older devices report false.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
    return runCatching {
        // maxNum 1 returns only the newest record; any failure or empty history yields false.
        val info = context.getSystemService(ActivityManager::class.java)
            ?.getHistoricalProcessExitReasons(context.packageName, 0, 1)
            ?.firstOrNull()
        info?.reason == ApplicationExitInfo.REASON_LOW_MEMORY
    }.getOrDefault(false)
}

/**
 * The app's state holder: it creates and owns every long-lived part (settings, the places and
 * their keys, the model catalogs, the confidential session, chat search, downloads, the on-device
 * engine) and offers the actions the screens and the chat run through.
 *
 * Files it keeps: the places in `filesDir/config/providers.json`, keys (encrypted) in
 * `noBackupFilesDir/keystore`, model lists in `filesDir/catalog`, the endpoint directory in
 * `filesDir/endpoint-directory.json`, the audit index in `filesDir/audit-index`, and on-device
 * models under `noBackupFilesDir/litert/<repo id>/`.
 */
class AppState(context: Context, private val dao: ChatDao) {
    private val appContext: Context = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Writes one diagnostic line; keys never reach it. */
    fun log(line: String) {
        Log.w("galdator", line)
    }

    val settings = AppSettings(SettingsPrefs(appContext), ::log)

    /** The saved places and their equipped models. */
    val store = ConfigStore(File(File(appContext.filesDir, "config"), "providers.json"), warn = ::log)
    private val keystore = Keystore(File(appContext.noBackupFilesDir, "keystore"), AndroidKeystoreCipher(), ::log)
    private val braveKeyPresence = KeyPresence(keystore, BRAVE_KEY_ACCOUNT)

    private val _providers = MutableStateFlow<List<Provider>>(emptyList())
    val providers: StateFlow<List<Provider>> = _providers
    private val _selectedId = MutableStateFlow<String?>(null)
    val selectedId: StateFlow<String?> = _selectedId

    /** The provider chats currently go to, if any. */
    val selected: Provider? get() = providers.value.firstOrNull { it.id == selectedId.value }

    val credentials = ProviderCredentials(keystore, { providers.value }, ::log)
    val catalogStore = LiveCatalogStore(File(appContext.filesDir, "catalog"))

    /** The place list as the add/edit form and UI-test seeding change it. */
    val providerStore: AddEditProviderModel.Store = object : AddEditProviderModel.Store {
        override val providers: List<Provider> get() = this@AppState.providers.value
        override var currentProviderID: String?
            get() = selectedId.value
            set(value) = commit(providers, value)

        override fun addProvider(provider: Provider): String {
            val added = ProviderHealing.addProvider(providers, provider, currentProviderID)
            commit(added.providers, added.newCurrentProviderID ?: currentProviderID)
            return added.id
        }

        override fun updateProvider(provider: Provider) =
            commit(providers.map { if (it.id == provider.id) provider else it }, currentProviderID)

        override fun removeProvider(provider: Provider) {
            val rest = providers.filterNot { it.id == provider.id }
            // The key stays while another place still reaches the same endpoint account.
            if (rest.none { it.sameEndpoint(provider) }) credentials.removeSecrets(provider)
            commit(rest, currentProviderID?.takeIf { id -> rest.any { it.id == id } } ?: rest.firstOrNull()?.id)
        }

        override fun credential(provider: Provider): String? = credentials.credential(provider).ifEmpty { null }
        override fun credential(endpoint: String): String? = credentials.credential(endpoint)
        override fun setCredential(apiKey: String, providerID: String) {
            credentials.setCredential(apiKey, providerID)
            // A computer just saved is probed with its key, so its kind, models and warm state are known at once.
            if (providers.any { it.id == providerID && WhereLocality.of(it) == WhereLocality.HOME }) refreshHome()
        }
    }

    val session = ConfidentialSession(
        scope,
        { selected },
        ::credentialFor,
        warn = ::log,
        sealedModels = SealedModels(SealedModelStoreImpl(appContext)),
    )
    val search = ChatSearchService(scope, log = ::log)
    val network = NetworkPathObserver(appContext)

    private val socModel: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MODEL else ""
    val localStorage = LocalModelStorage(appContext.noBackupFilesDir)

    /** The on-device catalog as this phone runs it (NPU bundles where the SoC has one). */
    val localCatalog: List<LocalModel> = LocalModelCatalog.forDevice(socModel, localStorage::npuUnusable)
    val localDownloads = LocalModelDownloader(scope, localStorage, log = ::log, onMobileData = network.mobileData)
    val downloads = OllamaDownloadCenter(scope)
    val chatImport = ChatImportRunner()
    val deepLink = TranscriptDeepLink()
    val openChats: MutableMap<String, ChatViewModel> = ConcurrentHashMap()
    val listSearchMemory = ChatListSearchMemory()
    val homeProbe = HomeServerProbe()
    private val homeCapabilities = HomeCapabilityRefresh()
    internal val firstSendKind = FirstSendKindProbe(::storedKind, ::firstSendIsOllama) { seedServerKind(it.id, ServerKind.OLLAMA) }
    private val imageLedger = PhoneImageLedger(SettingsPrefs(appContext))

    private val engineFactory = LiteRtLmEngineFactory(
        appContext.cacheDir.path,
        ::log,
        appContext.applicationInfo.nativeLibraryDir,
        socModel,
        Build.HARDWARE,
        onNpuUnusable = { path, reason ->
            localCatalog.firstOrNull { path.startsWith(localStorage.directory(it.id).path) }
                ?.let { localStorage.markNpuUnusable(it.id, reason) }
        },
        loadEvents = EngineLoadObserver.shared,
    )
    private val engineCache = LocalEngineCache(
        engineFactory,
        memoryCheck = { need -> LoadMemoryGate.check(need, ::availableMemoryMB) },
        log = ::log,
    )

    /** The on-device model files loaded right now. */
    val residentEngines: StateFlow<Set<String>> = LocalEngineResidency.shared.resident

    private val _configProblem = MutableStateFlow<String?>(null)
    /** Why the saved places could not be read, until dismissed. */
    val configProblem: StateFlow<String?> = _configProblem
    private val _mergeNotice = MutableStateFlow<String?>(null)
    /** What healing the saved places merged or moved, until dismissed. */
    val mergeNotice: StateFlow<String?> = _mergeNotice
    private val _developerMode = MutableStateFlow(settings.developerModeEnabled)
    val developerMode: StateFlow<Boolean> = _developerMode
    private val _groundingEnabled = MutableStateFlow(settings.braveGroundingEnabled)
    val groundingEnabled: StateFlow<Boolean> = _groundingEnabled
    private val _reasoningPicks = MutableStateFlow(0)
    /** Bumped on every reasoning-level pick and when a probe learns a server's kind: both change the reasoning bar. */
    val reasoningPicks: StateFlow<Int> = _reasoningPicks
    private val _pendingCellularDownload = MutableStateFlow<CellularDownloadRequest?>(null)
    /** A phone download waiting for the answer to the mobile-data question. */
    val pendingCellularDownload: StateFlow<CellularDownloadRequest?> = _pendingCellularDownload
    private val _localRunnable = MutableStateFlow<Set<String>>(emptySet())
    /** Ids of the on-device models whose weights are on this phone. */
    val localRunnable: StateFlow<Set<String>> = _localRunnable

    private var uiTestAvailableMB: Int? = null
    private var uiTestTotalBytes: Long? = null
    private var uiTestScriptedReply: String? = null

    init {
        val endpoints = EndpointDirectory.FileStore(File(appContext.filesDir, "endpoint-directory.json"))
        EndpointDirectory.configurePersistence(endpoints)
        NearAIModelCatalog.endpointDirectory = EndpointDirectory(store = endpoints)
        AuditIndex.shared = AuditIndex(store = FileAuditIndexStore(File(appContext.filesDir, "audit-index")))
        ReasoningLevel.chooser = ChosenReasoningLevelRef(settings)
        credentials.scopeOf = catalogStore::scopeOf
        catalogStore.onRecorded = { provider, models -> adoptCapabilities(models, provider.id) }
        catalogStore.seedNearAITiers()
        loadConfig()
        // The session was made before the places were read: fetch the selected place's record now.
        session.refreshAttestation()
        imageLedger.onLaunch(lastExitWasLowMemory(appContext))
        settings.incrementNumberOfVisits()
        localDownloads.onInstalled = { model ->
            refreshLocalRunnable()
            selectLocal(model)
        }
        refreshLocalRunnable()
        search.configure(appContext.getDatabasePath(CHAT_DATABASE), false, ::ownerOnly)
        scope.launch {
            search.reconcile(RoomChatSearchSource(dao))
            credentials.warm(providers.value)
        }
        // Its own coroutine: a download's notification doesn't wait for the search index.
        scope.launch { localDownloads.jobs.collect(AppStateDownloadCollector(appContext)) }
        scope.launch {
            clearStaleAppCache(appContext)
            localStorage.reclaimUncatalogedBundles(::log)
        }
    }

    // ---- the place list ------------------------------------------------------------------

    /** Publishes the store's places and selection. */
    private fun publish() {
        val projection = ProviderConfigProjection.providers(store.snapshot)
        _providers.value = projection.providers
        _selectedId.value = projection.currentProviderID
    }

    /** Saves [list] with [current] selected and publishes it. */
    private fun commit(list: List<Provider>, current: String?) {
        val before = selected?.let { it.id to it.model }
        store.save(list, current)
        publish()
        // The session follows the selection: another place or model gets its own record.
        if (selected?.let { it.id to it.model } != before) session.refreshAttestation()
    }

    /** Reads the config file and heals what was saved: merged duplicates, stale labels and retired models. */
    private fun loadConfig() {
        store.load()
        _configProblem.value = store.loadFailure
        publish()
        val merged = ProviderHealing.mergeDuplicateEndpoints(providers.value, selectedId.value, ::hasKey)
        val labels = ProviderHealing.healAutoLabels(merged.providers) { catalogStore.allModels(it) }
        val keyFlags = ProviderHealing.healSelfHostedKeyFlags(labels.providers, ::credentialFor)
        val retired = ProviderHealing.healRetiredFireworksModels(keyFlags.providers)
        if (retired.providers != providers.value) commit(retired.providers, merged.newCurrentProviderID ?: selectedId.value)
        _mergeNotice.value = merged.notice ?: retired.notices.firstOrNull()
    }

    /** Moves NEAR AI places off models the live NEAR AI list no longer serves; quiet on failure. */
    fun healRetiredNearAIModelsFromLive() {
        val nearAI = ProviderHealing.nearAIProvider(providers.value, selectedId.value) ?: return
        val base = nearAI.openAIBaseUrl ?: return
        scope.launch {
            val key = credentialFor(nearAI)
            val live = ModelCatalog.liveCatalog(EndpointModelCatalog.Source.NEAR_AI, base, key, nearAI.authHeaderName, ::log)
                as? EndpointModelCatalog.ProbeResult.Connected ?: return@launch
            catalogStore.record(live.models, nearAI, key)
            val (healed, moved) = ProviderHealing.healRetiredNearAIModels(providers.value, live.models.map { it.id })
            if (moved.isNotEmpty()) {
                log("[heal] ${moved.size} NEAR AI place(s) moved to a served model")
                commit(healed, selectedId.value)
            }
        }
    }

    fun providerById(id: String): Provider? = providers.value.firstOrNull { it.id == id }

    fun select(id: String) {
        providerStore.currentProviderID = id
        selected?.let { recordUse(it) }
        session.refreshAttestation()
        warmUp(selected)
    }

    fun selectProvider(id: String) = select(id)

    /** Records the whole selection (place and model) among the recents. */
    fun recordUse(provider: Provider) {
        ProviderRecents.recordUse(store, provider)
    }

    fun recentlyUsed(): List<WhereRecentEntry> =
        ProviderRecents.recentlyUsed(store, providers.value) { id -> id in localRunnable.value }

    fun activateRecent(recent: WhereRecentEntry) = activate(recent.provider.model, recent.provider)

    /** Equips [modelID] on [provider] (saving the place when it is new) and selects it. */
    fun activate(modelID: String, provider: Provider) {
        val saved = providerById(provider.id)
        val equipped = (saved ?: provider).equipping(modelID)
        val id = if (saved != null) {
            providerStore.updateProvider(equipped)
            saved.id
        } else {
            providerStore.addProvider(equipped)
        }
        select(id)
    }

    fun applyBrowseSelection(place: Provider, model: KnownModel) {
        activate(model.id, place)
        selectedId.value?.let { adoptCapabilities(listOf(model), it) }
    }

    fun unequip(modelID: String, provider: Provider) {
        providerStore.updateProvider((providerById(provider.id) ?: provider).unequipping(modelID))
    }

    fun removeProvider(id: String) {
        val provider = providerById(id) ?: return
        providerStore.removeProvider(provider)
        if (providers.value.none { it.sameEndpoint(provider) }) catalogStore.forget(provider.endpoint)
    }

    /** Removes the place saved under [key]. */
    fun remove(key: String) = removeProvider(key)

    fun dismissProblem() {
        _configProblem.value = null
    }

    fun dismissMergeNotice() {
        _mergeNotice.value = null
    }

    fun uiTestReloadConfig(plant: (File) -> Unit) {
        File(File(appContext.filesDir, "config"), "providers.json").let { file ->
            file.parentFile?.mkdirs()
            plant(file)
        }
        loadConfig()
    }

    fun uiTestClearConfigNotices() {
        dismissProblem()
        dismissMergeNotice()
    }

    // ---- keys ----------------------------------------------------------------------------

    fun credentialFor(provider: Provider): String = credentials.credential(provider)

    fun credentialForEndpoint(endpoint: String): String = credentials.credential(endpoint).orEmpty()

    fun browseCredential(provider: Provider): String = credentials.browseCredential(provider)

    fun hasKey(provider: Provider): Boolean = credentials.hasCredential(provider)

    fun braveKey(): String? = keystore.load(BRAVE_KEY_ACCOUNT)?.takeIf { it.isNotBlank() }

    fun hasBraveKey(): Boolean = braveKeyPresence.has()

    /** Saves the Brave Search key, or deletes it when blank; returns why that failed, null on success. */
    fun setBraveKey(key: String): String? = runCatching {
        val trimmed = key.trim()
        if (trimmed.isEmpty()) braveKeyPresence.delete() else braveKeyPresence.save(trimmed)
    }.exceptionOrNull()?.let { it.message ?: it.toString() }

    fun setGroundingEnabled(enabled: Boolean) {
        settings.braveGroundingEnabled = enabled
        _groundingEnabled.value = enabled
    }

    /** The Brave key a turn's web search runs with; empty while grounding is off or no key is saved. */
    fun groundingKey(): String = settings.groundingAPIKey(braveKey()).orEmpty()

    fun searchKeyTurnedOff(): Boolean = settings.searchKeyTurnedOff(hasBraveKey())

    fun setDeveloperMode(enabled: Boolean) {
        settings.developerModeEnabled = enabled
        _developerMode.value = enabled
    }

    // ---- models and catalogs -------------------------------------------------------------

    /** The catalog entry of [provider]'s current model, when the live list knows it. */
    private fun catalogModel(provider: Provider): KnownModel? =
        catalogStore.model(provider.model, provider, browseCredential(provider))

    fun browseDoor(place: Provider): ModelBrowserDoor {
        val key = browseCredential(place)
        val door = ModelBrowserDoor.browsing(place, key, storedKind(place), catalogStore, onFailure = ::log)
        return door.copy(
            liveLoader = door.liveLoader?.let { inner ->
                {
                    browseDoorLogged(inner, this, place, key)?.also { followCapabilities(this, it, place) }
                }
            },
        )
    }

    suspend fun encryptedModels(place: Provider, key: String): List<KnownModel>? = catalogStore.refresh(place, key, 0L)

    /** How many of [provider]'s listed models pass [filters]; null while none are listed. */
    fun listCount(provider: Provider, filters: Set<ModelBrowserQuery.Filter>): Int? {
        val models = WhereProviderPresentation.browseModels(provider, browseCredential(provider), catalogStore)
        if (models.isEmpty()) return null
        return models.count { m -> ModelBrowserListing.satisfies(m, filters) { NearAIModelCatalog.confidentiality(it.id) } }
    }

    /** The model card of the selected place's model. */
    fun activeModelCard(): Pair<KnownModel, ModelBrowserDoor>? {
        val provider = selected?.takeIf { it.model.isNotEmpty() } ?: return null
        val model = catalogModel(provider)
            ?: KnownModel(provider.model, ModelCatalog.displayName(provider.model), ModelCatalog.vendorLabel(provider.model), "")
        return model to browseDoor(provider)
    }

    fun adoptCapabilities(models: List<KnownModel>, providerId: String) {
        if (store.adoptCapabilities(models, providerId).isNotEmpty()) publish()
    }

    /** Whether [provider]'s current model is known to read images. */
    fun canSeeImages(provider: Provider): Boolean {
        provider.localModelID?.let { id ->
            return localStorage.ref(id, socModel)?.seesImages ?: LocalModelCatalog.readsImages(id)
        }
        val caps = provider.modelCapabilities ?: store.capabilities(provider.id, provider.model)
            ?: catalogModel(provider)?.capabilities?.let { ModelCapabilities.fromCapabilitySet(it) }
        return caps?.contains(ModelCapabilities.VISION) == true
    }

    /** Images sent to [provider] are refused. */
    fun imagesRefused(provider: Provider): Boolean = !canSeeImages(provider)

    suspend fun recheckHomeImages(provider: Provider): Boolean =
        homeCapabilities.recheckBeforeRefusing(provider, storedKind(provider), adopt = ::adoptCapabilities)

    fun reasoningControl(provider: Provider): ReasoningControl =
        ReasoningControl.resolve(provider, storedKind(provider), catalogModel(provider)?.samplingParameters)

    internal fun reasoningUi(active: Provider?, developerMode: Boolean): ReasoningUi {
        val provider = active ?: return ReasoningUi.NONE
        return ReasoningUi.of(
            ReasoningLevel.Setup(provider, reasoningControl(provider)),
            developerMode,
            settings.storedReasoningLevel(provider),
            catalogModel(provider)?.reasoningEfforts.orEmpty(),
            WhereProviderPresentation.modelLabel(provider),
        )
    }

    /** The reasoning-level choice of [provider]; null when its control offers no levels. */
    internal fun reasoningChoice(provider: Provider): ReasoningChoice? {
        val control = reasoningControl(provider)
        if (ReasoningLevel.menu(control, catalogModel(provider)?.reasoningEfforts.orEmpty()).isEmpty()) return null
        return ReasoningChoice(
            ReasoningLevel.Setup(provider, control),
            { settings.storedReasoningLevel(provider) },
            { level ->
                settings.setReasoningLevel(level, provider)
                _reasoningPicks.value += 1
            },
        )
    }

    fun getPolicy(locality: WhereLocality?): WhereGetPolicy = WhereGetPolicy(
        locality,
        providers.value,
        network.isSatisfied.value,
        homeProbe.infoByProvider.value.mapValues { (_, info) -> WhereGetPolicy.HomeInfo(info.kind, info.modelCount, info.warm) },
        ::credentialFor,
        ::credentialForEndpoint,
        catalogCount = { listCount(it, emptySet()) },
        catalog = localCatalog,
        deviceFileMissing = { !localStorage.isInstalled(it) },
        keyPresent = ::hasKey,
    )

    // ---- home servers --------------------------------------------------------------------

    fun storedKind(provider: Provider): LocalServerKind? = when (store.kind(provider.id)) {
        ServerKind.OLLAMA -> LocalServerKind.OLLAMA
        ServerKind.LM_STUDIO -> LocalServerKind.LM_STUDIO
        else -> null
    }

    fun seedServerKind(id: String, kind: ServerKind) {
        recordProbe(id, kind, null)
        publish()
    }

    private fun recordProbe(id: String, kind: ServerKind?, models: List<String>?) {
        val before = store.kind(id)
        store.recordProbe(id, kind, models)
        if (store.kind(id) != before) _reasoningPicks.value += 1
    }

    fun servedModels(provider: Provider): List<String> =
        store.servedModels(provider.id) ?: homeProbe.info(provider)?.models.orEmpty()

    /** Probes every home server, records its kind and served models, and drops what it no longer serves. */
    private suspend fun probeHome() {
        val list = providers.value
        homeProbe.refresh(list, ::credentialFor)
        for (provider in list) {
            homeProbe.info(provider)?.let { recordProbe(provider.id, it.kind.stored, it.models) }
        }
        syncHomeEquipped()
    }

    fun refreshHome() {
        scope.launch { probeHome() }
    }

    fun recheckOllama() = refreshHome()

    private var homeModelsRefresh: Job? = null

    fun refreshOllamaModels() {
        // The where sheet asks as it opens and again as Root counts the showing; the refresh still
        // running answers both, so the second doesn't sync against the list from before it.
        if (homeModelsRefresh?.isActive == true) return
        homeModelsRefresh = scope.launch {
            homeCapabilities.refresh(providers.value, ::storedKind, ::adoptCapabilities)
            probeHome()
        }
    }

    /** Unequips, on each home place, the models its server is known to no longer serve; a model being pulled there, or whose pull failed, stays. */
    fun syncHomeEquipped() {
        val list = providers.value
        val synced = list.map { provider ->
            val served = homeProbe.info(provider)?.models ?: return@map provider
            val pulling = downloads.downloads.value.filter {
                it.baseUrl == provider.openAIBaseUrl && it.phase != OllamaDownloadCenter.Download.Phase.Done
            }.map { it.id }
            provider.equipped.filterNot { it in served || it in pulling }.fold(provider) { p, gone -> p.unequipping(gone) }
        }
        if (synced != list) commit(synced, selectedId.value)
    }

    fun deleteFromServer(row: Equipped, onFailed: (String) -> Unit) {
        val base = row.provider.openAIBaseUrl ?: return
        scope.launch { deleteFromServer(row, base, this@AppState, onFailed) }
    }

    // ---- trust ---------------------------------------------------------------------------

    fun loadAuditIndex() = AuditIndex.shared.loadIfNeeded(scope)

    fun refreshTrust() {
        session.refreshAttestationIfStale()
        loadAuditIndex()
    }

    fun reverify() = session.refreshAttestation()

    // ---- chats ---------------------------------------------------------------------------

    fun renameThread(id: String, title: String) {
        scope.launch { dao.setTitle(id, title.trim()) }
    }

    /** Ranked hits from the search index, or while it is not ready, the threads whose messages contain [query]. */
    suspend fun searchThreads(query: String): List<ChatSearchResult> = search.search(query)
        ?: dao.threadIdsWithContent(ChatRepository.likeNeedle(query)).mapNotNull { threadId ->
            dao.messages(threadId).firstOrNull { it.content.contains(query, ignoreCase = true) }
                ?.let { ChatSearchResult(it.id, threadId, it.role, it.timestamp, it.content.take(SNIPPET_CHARS)) }
        }

    // ---- on this phone -------------------------------------------------------------------

    fun localModelFor(tag: String): LocalModel? = localCatalog.firstOrNull { it.id == tag } ?: LocalModelCatalog.model(tag)

    fun refreshLocalRunnable() {
        _localRunnable.value = localCatalog.filter { localStorage.ref(it.id, socModel) != null }.map { it.id }.toSet()
    }

    /** Selects the phone place for [model], saving one when there is none. */
    private fun selectLocal(model: LocalModel) {
        val id = providers.value.firstOrNull { it.localModelID == model.id }?.id
            ?: providerStore.addProvider(Provider.local(model))
        select(id)
    }

    /** Selects [model] when its weights are here; otherwise starts (or asks about) its download. */
    fun startAndSelect(model: LocalModel) {
        if (localStorage.isInstalled(model)) selectLocal(model) else requestDownload(model)
    }

    /** Downloads the general (image-reading) weights of [provider]'s on-device model. */
    fun startImageModelDownload(provider: Provider) {
        provider.localModelID?.let(LocalModelCatalog::model)?.let(::requestDownload)
    }

    /** Starts a download now, or parks it behind the mobile-data question. */
    private fun requestDownload(model: LocalModel) {
        val reason = when {
            network.isConstrained -> CellularDownloadGate.Reason.DATA_SAVER
            network.isMobileData -> CellularDownloadGate.Reason.MOBILE_DATA
            else -> null
        }
        if (reason != null) {
            _pendingCellularDownload.value = CellularDownloadRequest(model, reason)
        } else {
            localDownloads.start(model)
        }
    }

    /** The answer to the mobile-data question: a network to download over, or null for not now. */
    fun answerCellularDownload(network: DownloadNetwork?) {
        val request = _pendingCellularDownload.value ?: return
        _pendingCellularDownload.value = null
        if (network != null) localDownloads.start(request.model, network = network)
    }

    fun localImagesNeedSecondDownload(provider: Provider): Boolean =
        provider.localModelID?.let { localStorage.ref(it, socModel) }?.imagesNeedSecondDownload == true

    fun deleteWeights(model: LocalModel) {
        localDownloads.cancel(model.id)
        engineCache.evictAll()
        localStorage.delete(model)
        refreshLocalRunnable()
    }

    /** Whether [provider]'s on-device model is loaded now; null for places off the phone. */
    fun isPhoneWarm(provider: Provider): Boolean? {
        val id = provider.localModelID ?: return null
        return localStorage.ref(id, socModel)?.let { LocalEngineResidency.shared.isResident(it.bundleFile) } ?: false
    }

    /** The context window [provider]'s on-device model runs with; null off the phone. */
    fun localContextTokens(provider: Provider): Int? {
        val ref = provider.localModelID?.let { localStorage.ref(it, socModel) } ?: return null
        return engineFactory.contextTokensFor(ref.bundleFile, ref.contextTokens ?: LOCAL_CONTEXT_TOKENS, ref.requiresNpu)
    }

    private fun memoryInfo(): ActivityManager.MemoryInfo = ActivityManager.MemoryInfo().also {
        appContext.getSystemService(ActivityManager::class.java)?.getMemoryInfo(it)
    }

    /** Free memory in MB for loading weights; 0 when unknown. */
    private fun availableMemoryMB(): Int = (memoryInfo().availMem / MB).toInt().also(imageLedger::sawAvailable)

    fun totalMemBytes(): Long = uiTestTotalBytes ?: memoryInfo().totalMem

    /** Free space in MB where models are stored; null when it can't be read. */
    fun availableMB(): Int? = runCatching { (StatFs(appContext.noBackupFilesDir.path).availableBytes / MB).toInt() }.getOrNull()

    fun availableMBForUi(): Int = uiTestAvailableMB ?: availableMemoryMB()

    /** Whether this phone has the memory [model] needs. */
    fun localFit(model: LocalModel): Boolean = !LocalMemory.belowFloor(model, totalMemBytes())

    /** Whether an image turn on [model] can ever fit this phone's memory. */
    fun phoneImagesFit(model: LocalModel): Boolean {
        val ref = localStorage.ref(model.id, socModel)
        val need = model.imageNeedMB(ImagePath.of(ref?.npuSeesImages == true, BackendLadder.readsImagesOnGpu(socModel))) ?: model.sizeMB
        val ceiling = PhoneImageMemory.ceilingMB((totalMemBytes() / MB).toInt(), imageLedger.highestAvailMB)
        return PhoneImageMemory.verdict(need, ceiling, availableMemoryMB(), imageLedger.killed(model.id)) != PhoneImageMemory.Verdict.PERMANENT
    }

    /** Loads the selected on-device model ahead of the first turn, or wakes a home Ollama model. */
    fun warmUp(provider: Provider?) {
        provider ?: return
        when (WhereLocality.of(provider)) {
            WhereLocality.PHONE -> {
                val ref = LocalWarmUpPolicy.target(provider) { localStorage.ref(it, socModel) } ?: return
                if (!BackgroundWarmUp.shouldStart(BackgroundWarmUp.isForeground(), LocalGenerationGate.shared.isBusy())) return
                val model = localModelFor(ref.id) ?: return
                scope.launch {
                    runCatching {
                        engineCache.engine(
                            ref.bundleFile,
                            localContextTokens(provider) ?: LOCAL_CONTEXT_TOKENS,
                            ref.sizeMB,
                            LocalMemory.androidHeadroomMB(model, totalMemBytes()),
                            ref.requiresNpu,
                            LocalWarmUpPolicy.withImageReader(ref),
                        )
                    }.onFailure { log("[warm] ${ref.id}: $it") }
                    if (BackgroundWarmUp.shouldEvictAfterBuild(BackgroundWarmUp.isForeground(), LocalGenerationGate.shared.isBusy())) {
                        engineCache.evictAll()
                    }
                }
            }
            WhereLocality.HOME -> {
                val base = provider.openAIBaseUrl ?: return
                if (storedKind(provider) == LocalServerKind.OLLAMA && provider.model.isNotEmpty()) {
                    scope.launch { OllamaAdapter.warmUp(base, provider.model) }
                }
            }
            WhereLocality.CLOUD -> session.refreshAttestationIfStale()
        }
    }

    /** Frees the on-device engines under memory pressure. */
    fun evictEngines(level: Int) {
        log("[memory] trim level $level: releasing on-device engines")
        engineCache.evictAll()
    }

    fun forgetKeptConversations() = engineCache.forgetKeptConversations()

    /**
     * The transport a turn to [chatCompletionsUrl] runs on: the scripted reply when one is
     * seeded, the on-device engine for a phone place, else the OpenAI-compatible endpoint with
     * its key, TEE context, reasoning effort and sticky session.
     */
    fun transportFor(
        chatCompletionsUrl: String,
        model: String,
        teeContext: TeeContext?,
        callbacks: StreamCallbacks,
        effort: ReasoningEffort?,
        sessionId: String?,
    ): GenerationTransport {
        uiTestScriptedReply?.let { return ScriptedReplyTransport(it) }
        val provider = providers.value.firstOrNull { it.chatCompletionsUrl == chatCompletionsUrl && it.model == model }
            ?: selected?.takeIf { it.chatCompletionsUrl == chatCompletionsUrl }
        val local = provider?.localModelID?.let(::localModelFor)
        if (provider != null && local != null) return localTransport(provider, local, callbacks, effort)
        return OpenAiTransport(
            chatCompletionsUrl,
            model,
            provider?.let(::credentialFor) ?: credentialForEndpoint(chatCompletionsUrl),
            provider?.authHeaderName,
            teeContext = teeContext,
            extraParams = provider?.extraParams.orEmpty(),
            providerName = provider?.name ?: chatCompletionsUrl,
            effort = if (provider != null && effort != null) ReasoningEffort.For(effort, provider) else null,
            affinityID = sessionId,
        )
    }

    private fun localTransport(
        provider: Provider,
        model: LocalModel,
        callbacks: StreamCallbacks,
        effort: ReasoningEffort?,
    ): GenerationTransport {
        val ref = localStorage.ref(model.id, socModel)
        val path = ref?.bundleFile ?: localStorage.file(model).path
        return LiteRTTransport(
            path,
            ref?.sizeMB ?: model.sizeMB,
            localContextTokens(provider) ?: LOCAL_CONTEXT_TOKENS,
            engineCache,
            events = callbacks,
            headroomMB = LocalMemory.androidHeadroomMB(model, totalMemBytes()),
            maxTokens = LocalDefaults.MAX_TOKENS,
            thinking = effort != null && ReasoningLevel.thinksOnDevice(effort, ReasoningLevel.chosen(provider)),
            backendLabel = engineFactory.backendLabel,
            requireNpu = ref?.requiresNpu == true,
            imageModelPath = ref?.imageBundleFile,
            imageSizeMB = ref?.imageSizeMB ?: model.sizeMB,
            visionLoadMB = model.imageNeedMB(ImagePath.of(ref?.npuSeesImages == true, BackendLadder.readsImagesOnGpu(socModel))),
            modelName = model.displayName,
            onImageTurn = { starting -> if (starting) imageLedger.beginImageTurn(model.id) else imageLedger.endImageTurn() },
            log = ::log,
        )
    }

    // ---- UI-test seeding -----------------------------------------------------------------

    fun setUiTestAvailableMB(mb: Int?) {
        uiTestAvailableMB = mb
    }

    fun setUiTestTotalBytes(bytes: Long?) {
        uiTestTotalBytes = bytes
    }

    fun setUiTestScriptedReply(reply: String?) {
        uiTestScriptedReply = reply
    }

    private companion object {
        const val CHAT_DATABASE = "galdator-chat.db"
        const val BRAVE_KEY_ACCOUNT = "braveSearchAPIKey"
        const val MB = 1_048_576L
        const val SNIPPET_CHARS = 160

        /** The window an on-device model opens with when its bundle declares none. */
        const val LOCAL_CONTEXT_TOKENS = 8192

        /** Keeps the search index readable by this app alone. */
        fun ownerOnly(file: File) {
            file.setReadable(false, false)
            file.setReadable(true, true)
            file.setWritable(false, false)
            file.setWritable(true, true)
        }
    }
}
