package ai.galdator.app

import ai.galdator.providers.AddEditProviderModel
import ai.galdator.providers.AddEditProviderModel.ConnState
import ai.galdator.providers.EndpointModelCatalog.FailureKind
import ai.galdator.providers.EndpointScheme
import ai.galdator.providers.KnownModel
import ai.galdator.providers.LocalServerKind
import ai.galdator.providers.ModelBrowserQuery
import ai.galdator.providers.OllamaDownloadCenter
import ai.galdator.providers.Provider
import ai.galdator.providers.ProviderPresets
import ai.galdator.providers.metaLabel
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.NonSkippableComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlin.math.sin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The add/edit form for a place over [AddEditProviderModel]: the preset or custom start, its label,
 * the endpoint with its scheme, the key, the probe's status with a way out of each failure, the
 * models the place serves (narrowed by [filters]), save, and in edit mode delete and, for an Ollama
 * server, [onDownload] with its running [downloads].
 *
 * The model keeps plain fields, so every change here goes through [AddEditProviderModel.onAnimatedChange]
 * or bumps `version`, which the page reads to redraw; the parts that read the model are never
 * skipped, since the same model instance comes back on each redraw.
 */
@Composable
fun AddEditProviderScreen(
    model: AddEditProviderModel,
    onBack: () -> Unit,
    onDownload: (() -> Unit)? = null,
    downloads: List<OllamaDownloadCenter.Download> = emptyList(),
    onCancelDownload: (String) -> Unit = {},
    filters: Set<ModelBrowserQuery.Filter> = emptySet(),
) {
    val version = remember(model) { mutableIntStateOf(0) }
    val focusManager = LocalFocusManager.current
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    val keyFocus = remember { FocusRequester() }
    val shake = remember { Animatable(0f) }
    remember(model) {
        model.onAnimatedChange = { change -> change(); version.intValue++ }
        model.onDismissEndpointFocus = { focusManager.clearFocus() }
        model.loadInitialValues()
    }
    val edit: (() -> Unit) -> Unit = { change -> change(); version.intValue++ }
    // Opening a known endpoint probes it at once; an edited endpoint or key probes after a pause.
    val base = model.probeBaseURL
    val key = model.apiKey
    val openedOn = remember(model) { base }
    LaunchedEffect(model, base, key) {
        if (base == null) return@LaunchedEffect
        if (base != openedOn || model.hasProbed) delay(PROBE_PAUSE_MS)
        model.probe()
        version.intValue++
    }
    LaunchedEffect(model.keyFocusRequest) { shakeAndFocus(model, shake, keyFocus) }
    var showAll by remember(model) { mutableStateOf(false) }
    var confirmDelete by remember(model) { mutableStateOf(false) }
    val probeNow: () -> Unit = { scope.launch { probeAndBump(model, version) } }

    // Each part of the page reads the version, so each redraws when the model changes.
    version.intValue
    GroupedPage(
        titleBar = {
            version.intValue
            NavBar(
                title = when {
                    model.isEditing -> "edit ${model.name.ifBlank { "place" }.lowercase()}"
                    model.startsCustom -> model.customStart.title
                    else -> "add a place"
                },
                leading = { BackButton(onBack) },
                trailing = {
                    PillButton(
                        text = "save",
                        enabled = model.isValid,
                        color = GaldatorColors.tint,
                        modifier = Modifier.testTag("place.save"),
                        onClick = { if (model.save()) onBack() else version.intValue++ },
                    )
                },
            )
        },
        topInset = LABEL_FIRST_INSET,
    ) {
        version.intValue
        if (!model.isEditing && !model.startsCustom) PresetPicker(model, edit)
        SectionLabel("place", grouped = true)
        InsetGroup {
            InsetField(
                value = model.name,
                onValueChange = { v -> edit { model.name = v } },
                placeholder = "label — e.g. studio",
                modifier = Modifier.testTag("place.name"),
            )
            InsetDivider()
            SegmentedPicker(
                options = EndpointScheme.entries.map { it.prefix },
                selected = model.scheme.ordinal,
                onSelect = { i -> edit { model.endpointEdited(EndpointScheme.entries[i].prefix + model.endpointHost) } },
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp).testTag("place.scheme"),
            )
            InsetField(
                value = model.endpointHost,
                onValueChange = { v -> edit { model.endpointEdited(v) } },
                placeholder = if (model.customStart == AddEditProviderModel.CustomStart.COMPUTER) "192.168.1.20:11434" else "api.example.com/v1",
                monospace = true,
                onSubmit = probeNow,
                modifier = Modifier.testTag("place.endpoint"),
            )
            model.endpointSuggestions.forEach { sug ->
                InsetRow(
                    title = sug.scheme.prefix + sug.hostPath,
                    subtitle = "already set up here",
                    titleColor = GaldatorColors.tint,
                    onClick = { edit { model.applySuggestion(sug) } },
                )
            }
        }
        GroupFooter(
            if (model.isSelfHosted) "a private address — plain http is fine on your own network."
            else "the address that serves /v1/chat/completions.",
        )
        if (model.showKeyField) {
            SectionLabel("api key", grouped = true)
            InsetGroup(modifier = Modifier.offset(x = (sin(shake.value * 6 * Math.PI) * 8 * (1 - shake.value)).dp)) {
                InsetField(
                    value = model.apiKey,
                    onValueChange = { v -> edit { model.apiKey = v } },
                    placeholder = model.apiKeyPlaceholder,
                    masked = !model.showAPIKey,
                    sensitive = true,
                    monospace = true,
                    onSubmit = probeNow,
                    modifier = Modifier.focusRequester(keyFocus).testTag("place.key"),
                    trailing = {
                        Text(
                            if (model.showAPIKey) "hide" else "show",
                            color = GaldatorColors.tint,
                            modifier = Modifier.padding(start = 4.dp).clickable { edit { model.showAPIKey = !model.showAPIKey } },
                        )
                    },
                )
            }
            val keyNote = model.keyFieldError ?: model.keySaveError
            GroupFooter(
                keyNote ?: "kept encrypted on this phone${model.keyDestinationClause}.",
                tone = if (keyNote != null) GaldatorColors.red else GaldatorColors.secondaryLabel,
            )
            model.providerConsoleURL?.takeIf { model.apiKey.isBlank() }?.let { url ->
                InsetGroup {
                    InsetRow(title = "get a ${model.consoleDisplayName.lowercase()} key", titleColor = GaldatorColors.tint,
                        leading = { ArrowUpRightGlyph() }, showDivider = false, onClick = { runCatching { uriHandler.openUri(url) } })
                }
            }
        }
        ProbeStatus(model, probeNow, open = { runCatching { uriHandler.openUri(it) } }, edit = edit)
        ModelSection(model, filters, showAll, { showAll = it }, edit, onDelete = { m -> edit { model.pendingDelete = m } })
        if (model.isEditing && model.isOllama && onDownload != null) {
            SectionLabel("downloads", grouped = true)
            InsetGroup {
                downloads.filter { it.baseUrl == model.probeBaseURL }
                    .forEach { d ->
                        val failed = d.phase as? OllamaDownloadCenter.Download.Phase.Failed
                        InsetRow(
                            title = d.id,
                            subtitle = failed?.message ?: listOfNotNull(d.status, d.bytes, d.fraction?.let { "${(it * 100).toInt()}%" }).joinToString(" · "),
                            subtitleColor = if (failed != null) GaldatorColors.red else GaldatorColors.secondaryLabel,
                            trailingLabel = "cancel".takeIf { !d.isFinished },
                            onClick = { if (!d.isFinished) onCancelDownload(d.id) },
                        )
                    }
                InsetRow(title = "download a model", titleColor = GaldatorColors.tint, leading = { DownloadGlyph() },
                    showDivider = false, onClick = onDownload)
            }
        }
        if (model.isEditing) {
            InsetGroup(modifier = Modifier.padding(top = 24.dp, bottom = 24.dp)) {
                InsetRow(title = "delete this place", titleColor = GaldatorColors.red, showDivider = false,
                    onClick = { confirmDelete = true }, modifier = Modifier.testTag("place.delete"))
            }
        }
    }
    if (confirmDelete) {
        IosAlert(
            title = "delete ${model.name.ifBlank { "this place" }}?",
            message = model.editingProvider?.let { deleteMessage(it) } ?: "",
            onDismiss = { confirmDelete = false },
            choices = listOf(
                "delete" to {
                    confirmDelete = false
                    if (model.deleteProvider()) onBack()
                },
                "keep" to { confirmDelete = false },
            ),
            destructive = setOf("delete"),
        )
    }
    model.pendingDelete?.let { m ->
        IosAlert(
            title = "delete ${m.displayName} from this server?",
            message = "removes the weights from the machine. you can pull it again later.",
            onDismiss = { edit { model.pendingDelete = null } },
            choices = listOf(
                "delete" to { scope.launch { deleteAndBump(model, m, version) } },
                "keep" to { edit { model.pendingDelete = null } },
            ),
            destructive = setOf("delete"),
        )
    }
}

private const val PROBE_PAUSE_MS = 700L

/** The preset list of an add form that starts on a preset, with "custom" for any endpoint. */
@Composable
@NonSkippableComposable
private fun PresetPicker(model: AddEditProviderModel, edit: (() -> Unit) -> Unit) {
    var open by remember { mutableStateOf(false) }
    SectionLabel("provider", grouped = true)
    InsetGroup {
        Box {
            InsetRow(
                title = model.selectedPresetName.ifEmpty { "custom" }.lowercase(),
                subtitle = Provider.presets.firstOrNull { it.name == model.selectedPresetName }?.let { preset ->
                    ProviderPresets.description(preset.id)
                } ?: "any endpoint serving /v1/chat/completions",
                titleMaxLines = 1,
                trailing = { UpDownChevrons() },
                showDivider = false,
                onClick = { open = true },
                modifier = Modifier.testTag("place.preset"),
            )
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                (Provider.presets.map { it.name } + "").forEach { name ->
                    DropdownMenuItem(
                        text = { Text(name.ifEmpty { "custom" }.lowercase()) },
                        onClick = {
                            open = false
                            edit { model.applyPresetChange(model.selectedPresetName, name) }
                        },
                    )
                }
            }
        }
    }
}

/** The probe's state, and the way out of each failure: the key console, https, or another try. */
@Composable
@NonSkippableComposable
private fun ProbeStatus(model: AddEditProviderModel, probeNow: () -> Unit, open: (String) -> Unit, edit: (() -> Unit) -> Unit) {
    if (model.fullEndpointURL == null) return
    val conn = model.conn
    val kind = model.localKind.takeIf { it != LocalServerKind.UNKNOWN }?.displayName
    InsetGroup(modifier = Modifier.padding(top = 16.dp)) {
        InsetRow(
            title = when (conn) {
                ConnState.Idle -> if (model.probeBlockedOnMissingKey) "add the key to connect" else "not checked yet"
                ConnState.Testing -> "connecting…"
                ConnState.Connected -> listOfNotNull("connected", kind).joinToString(" · ")
                is ConnState.Failed -> model.failureMessage(conn.kind)
            },
            titleColor = when (conn) {
                ConnState.Connected -> GaldatorColors.verified
                is ConnState.Failed -> GaldatorColors.red
                else -> GaldatorColors.secondaryLabel
            },
            titleMaxLines = 3,
            trailingLabel = "check".takeIf { conn != ConnState.Testing },
            onClick = probeNow,
            modifier = Modifier.testTag("place.probe"),
        )
        if (conn is ConnState.Failed) {
            val console = model.providerConsoleURL
            when {
                conn.kind in KEY_FAILURES && console != null ->
                    InsetRow(title = "open ${model.consoleDisplayName.lowercase()} keys", titleColor = GaldatorColors.tint,
                        leading = { ArrowUpRightGlyph() }, onClick = { open(console) })
                conn.kind == FailureKind.HTTP_BLOCKED && model.scheme == EndpointScheme.HTTP ->
                    InsetRow(title = "use https", titleColor = GaldatorColors.tint,
                        onClick = { edit { model.endpointEdited(EndpointScheme.HTTPS.prefix + model.endpointHost) } })
                else -> Unit
            }
        }
    }
}

private val KEY_FAILURES = setOf(FailureKind.UNAUTHORIZED, FailureKind.PAYMENT_REQUIRED, FailureKind.RATE_LIMITED)

/** The served models to pick one from — the recommended few or all — or a field for the id. */
@Composable
@NonSkippableComposable
private fun ModelSection(
    model: AddEditProviderModel,
    filters: Set<ModelBrowserQuery.Filter>,
    showAll: Boolean,
    setShowAll: (Boolean) -> Unit,
    edit: (() -> Unit) -> Unit,
    onDelete: (KnownModel) -> Unit,
) {
    val fixed = model.fixedModelID
    val count = model.modelCount(filters)
    SectionLabel(if (count > 0) "model · $count served" else "model", grouped = true)
    InsetGroup {
        if (fixed != null) {
            InsetRow(title = fixed, subtitle = "this service answers with one model", showDivider = false)
            return@InsetGroup
        }
        val shown = model.shownModels(showAll, filters)
        shown.forEach { m ->
            val swipe: @Composable () -> Unit = {
                InsetRow(
                    title = m.displayName,
                    subtitle = listOfNotNull(
                        m.id.takeIf { it != m.displayName },
                        m.metaLabel.takeIf { it.isNotEmpty() },
                        "loaded".takeIf { m.id in model.loadedModelIDs },
                        model.tierOf(m)?.label,
                    ).joinToString(" · ").ifEmpty { null },
                    trailing = if (m.id == model.model) ({ SelectedCheck() }) else null,
                    onClick = { edit { model.model = m.id } },
                    modifier = Modifier.testTag("place.model.${m.id}"),
                )
            }
            if (model.isOllama) TrailingSwipe("delete", { onDelete(m) }, content = swipe) else swipe()
        }
        if (!showAll && count > shown.size) {
            InsetRow(title = "show all $count", titleColor = GaldatorColors.tint, onClick = { setShowAll(true) })
        }
        InsetField(
            value = model.model,
            onValueChange = { v -> edit { model.model = v } },
            placeholder = if (model.awaitingFirstModel) "model id — pick one above" else "model id",
            monospace = true,
            modifier = Modifier.testTag("place.modelId"),
        )
    }
    model.modelDeleteError?.let { GroupFooter(it, tone = GaldatorColors.red) }
    model.recommendedModelID?.takeIf { it != model.model }?.let { GroupFooter("recommended here: $it") }
}
