/*
 * A composable sheet for starting a model pull on the provider's Ollama server and for following
 * that pull. It resolves one server base, lists the models already installed there, and offers a
 * shortlist, two browse links and a free-text field, all of which feed the single ref state.
 * Starting a pull first checks the ref with OllamaAdapter.refProblem, then normalizes it, hands it
 * to the center and records it as startedId. The center's downloads flow is collected, and the
 * matching entry drives the progress or failure panel. When the pull started here reaches Done,
 * the caller is told, and then the sheet closes.
 */
package ai.galdator.app

import ai.galdator.providers.EndpointModelCatalog
import ai.galdator.providers.OllamaAdapter
import ai.galdator.providers.OllamaBrowseLinks
import ai.galdator.providers.OllamaDownloadCenter
import ai.galdator.providers.OllamaModelShortlist
import ai.galdator.providers.Provider

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Fetch a model onto the Ollama server, from the app. The pulls themselves live in
 * [ai.galdator.providers.OllamaDownloadCenter], which outlives this sheet, so a pull
 * keeps running when the sheet closes.
 *
 * The form offers a shortlist of recommended models via
 * [ai.galdator.providers.OllamaModelShortlist], links to ollama.com and Hugging Face
 * to find the rest (chosen by [readsImages]), and a field to paste a model link into.
 */
@Composable
fun OllamaDownloadScreen(
    provider: Provider,
    center: OllamaDownloadCenter,
    onBack: () -> Unit,
    readsImages: Boolean = false,
    onStarted: (String) -> Unit = {},
    /**
     * A pull started from this sheet has finished. Passed the normalized pull ref,
     * so the caller can pin and select the model.
     */
    onCompleted: (String) -> Unit = {},
) {
    // The same base is used for listing installed models, starting pulls and retrying them, so
    // every action targets one server. openAIBaseUrl wins whenever it is non-null.
    val base = provider.openAIBaseUrl ?: provider.endpoint
    // Holds the raw, untrimmed field text. Tapping a shortlist row overwrites it; it is only
    // checked and normalized when a pull is started.
    var ref by remember { mutableStateOf("") }
    // The ref of the pull started from this sheet; used to find that pull in the center's list.
    var startedId by remember { mutableStateOf<String?>(null) }
    // Message from refProblem shown under the field; set on a rejected start and cleared by any
    // edit or by a start that passes the check.
    var problem by remember { mutableStateOf<String?>(null) }
    // Model ids already on the server.
    var installedTags by remember { mutableStateOf<List<String>>(emptyList()) }
    // Keyed on base, so it runs again if the server changes. Any probe result other than Connected
    // leaves the list empty, which hides every installed hint instead of showing an error.
    LaunchedEffect(base) {
        installedTags = (OllamaAdapter.listModels(base) as? EndpointModelCatalog.ProbeResult.Connected)
            ?.models?.map { it.id }.orEmpty()
    }

    // Every list the center publishes recomposes the sheet, so the phase checks below always
    // reflect the latest state of each pull.
    val downloads by center.downloads.collectAsState()
    // Only trimmed, not passed through normalizePullRef. It drives the check mark, the download
    // button state and the installed hint. The click handler declares its own normalized from
    // normalizePullRef.
    val normalized = ref.trim()
    // The pull started here, else one already known for the typed ref.
    val download = startedId?.let { id -> downloads.firstOrNull { it.id == id } }
        ?: OllamaAdapter.normalizePullRef(normalized).takeIf { it.isNotEmpty() }
            ?.let { tag -> downloads.firstOrNull { it.id == tag } }
    // Null when no pull matches either startedId or the typed ref, which makes running false and
    // leaves the form fully usable.
    val phase = download?.phase
    // Only Active and Reconnecting count as running; Failed and Done do not. For example, a
    // Reconnecting pull hides the shortlist and links, disables the field and button, and turns
    // the leading button into "close".
    val running = phase is OllamaDownloadCenter.Download.Phase.Active ||
        phase is OllamaDownloadCenter.Download.Phase.Reconnecting
    // Read during composition because the click lambdas below cannot read a composition local
    // themselves.
    val uriHandler = LocalUriHandler.current

    // A finished pull started from this sheet reports completion and closes the sheet.
    LaunchedEffect(download?.phase) {
        // This effect is keyed on the phase, so it runs again on each phase change. Nothing
        // happens unless startedId is set, so a Done pull matched only through the typed ref never
        // closes the sheet. onCompleted runs before onBack, so the caller gets the ref while the
        // sheet is still up.
        val done = download?.phase == OllamaDownloadCenter.Download.Phase.Done
        if (done) {
            startedId?.let { id -> onCompleted(id); onBack() }
        }
    }

    GroupedPage(
        navBar = {
            NavBar(
                title = "download a model",
                // Dismissing is safe mid-pull, so a pull in hand
                // relabels the way out rather than hiding it.
                leading = {
                    PillButton(if (running) "close" else "cancel", onBack)
                },
                trailing = {
                    PillButton(
                        "download",
                        onClick = {
                            val problemText = OllamaAdapter.refProblem(ref)
                            if (problemText != null) {
                                // The message stays visible until the ref is edited.
                                problem = problemText
                                // Leaves only the click lambda, so no pull is started for a
                                // rejected ref.
                                return@PillButton
                            }
                            problem = null
                            val normalized = OllamaAdapter.normalizePullRef(ref)
                            if (normalized.isNotEmpty()) {
                                // If normalization yields an empty string even though refProblem
                                // found nothing, the click does nothing at all.
                                center.start(normalized, base)
                                // Set after starting, so from here on the lookup follows this pull
                                // even if the field text changes.
                                startedId = normalized
                                onStarted(normalized)
                            }
                        },
                        color = if (normalized.isEmpty() || running) GaldatorColors.tertiaryLabel else GaldatorColors.tint,
                        enabled = normalized.isNotEmpty() && !running,
                    )
                },
            )
        },
        spacing = 6.dp,
    ) {
        // The shortlist disappears while a pull is running and comes back once it fails or is gone
        // from the list.
        if (!running) {
            SectionLabel(
                "pick by the memory you can spare",
                style = MaterialTheme.typography.titleMedium,
            )
            InsetGroup {
                for (model in OllamaModelShortlist.recommended) {
                    // Null means the tag is not installed, which switches the subtitle between the
                    // download size and "installed".
                    val installed = installedMatch(model.tag, installedTags)
                    // A tap only fills the ref with the tag; the pull still needs the download
                    // button or the Go key.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { ref = model.tag }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(
                            Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            // Lowercased for display only; the ref receives the tag exactly as the
                            // shortlist holds it.
                            Text(model.tag.lowercase(), color = GaldatorColors.label, style = MaterialTheme.typography.bodyLarge)
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // A small outlined badge, shown only for models that the shortlist
                                // flags as mixture-of-experts.
                                if (model.isMixtureOfExperts) {
                                    Text(
                                        "MoE",
                                        Modifier
                                            .border(
                                                1.dp,
                                                GaldatorColors.secondaryLabel.copy(alpha = 0.4f),
                                                RoundedCornerShape(4.dp),
                                            )
                                            .padding(horizontal = 5.dp, vertical = 2.dp),
                                        color = GaldatorColors.secondaryLabel,
                                        style = MaterialTheme.typography.labelSmall.copy(
                                            fontSize = 10.sp,
                                            fontWeight = FontWeight.SemiBold,
                                            fontFamily = FontFamily.Monospace,
                                        ),
                                    )
                                }
                                // The vram figure leads; the download size or the
                                // installed state follows.
                                Text(
                                    if (installed == null) "${model.vramLabel} · ${model.downloadLabel} download"
                                    else "${model.vramLabel} · installed",
                                    color = GaldatorColors.secondaryLabel,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                        // Exact, case-sensitive comparison of the trimmed text with the raw tag.
                        // Text that would normalize to the same pull but is spelled differently
                        // gets no check mark.
                        if (normalized == model.tag) {
                            Icon(
                                Icons.Filled.Check, "selected",
                                Modifier.width(18.dp).height(18.dp),
                                tint = GaldatorColors.tint,
                            )
                        }
                    }
                }
            }
            GroupFooter(
                "vram is what the model wants at q4 — the low end is tight, the high end comfortable. " +
                    "the other figure is the download.",
            )
        }

        SectionLabel(
            "or bring any other model",
            style = MaterialTheme.typography.titleMedium,
        )
        InsetGroup {
            // Tied to running, so the links hide exactly when the shortlist does, while the field
            // stays visible but disabled.
            val browsing = !running
            if (browsing) {
                // readsImages is passed through, so the URL opened depends on it. Opening goes
                // through the platform URI handler, not the ref field.
                BrowseLink("ollama.com", "curated · tools and vision badges", OllamaBrowseLinks.ollama(readsImages)) {
                    uriHandler.openUri(it)
                }
                // Works like the row above, but uses the Hugging Face URL chosen for the same
                // readsImages flag.
                BrowseLink("hugging face — gguf", "any community quant", OllamaBrowseLinks.huggingFace(readsImages)) {
                    uriHandler.openUri(it)
                }
            }
            // Every edit clears problem. The Go key repeats the download button's steps in the
            // same order: check, normalize, start, record startedId, then onStarted. The two paths
            // must be changed together.
            InsetField(
                ref,
                { ref = it; problem = null },
                placeholder = "paste the link here",
                keyboardOptions = KeyboardOptions(
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Uri,
                    imeAction = ImeAction.Go,
                ),
                keyboardActions = KeyboardActions(onGo = {
                    val failure = OllamaAdapter.refProblem(ref); if (failure != null) problem = failure
                    else { problem = null; val n = OllamaAdapter.normalizePullRef(ref); if (n.isNotEmpty()) { center.start(n, base); startedId = n; onStarted(n) } }
                }),
                enabled = !running,
            )
            // A problem with the typed ref, cleared as soon as the ref is edited.
            problem?.let {
                // When problem is set, this let returns Unit, which is non-null, so the elvis
                // branch is skipped. At most one of the problem row and the installed row shows.
                Row(
                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    CircledMark("!", GaldatorColors.red, 14.dp)
                    Text(it, color = GaldatorColors.red, style = MaterialTheme.typography.bodySmall)
                }
            } ?: installedMatch(normalized, installedTags)?.let { installed ->
                // The typed ref is already installed; pulling it again is still allowed.
                Row(
                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Reached only without a problem, and only when the trimmed ref matches an
                    // installed model. The matched name, wrapped in backticks, goes through
                    // MarkdownInline.annotate.
                    CircledMark("✓", GaldatorColors.secondaryLabel, 14.dp)
                    Text(
                        MarkdownInline.annotate(
                            "`$installed` is already on this machine — downloading again just checks for a newer build.",
                        ),
                        color = GaldatorColors.secondaryLabel,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        GroupFooter("open one of those, find a model, and copy the link from its page.")

        // The pull in progress or failed; hidden once it is done.
        val shown = download?.takeIf { it.phase != OllamaDownloadCenter.Download.Phase.Done }
        // Done pulls are filtered out, so between reaching Done and the effect closing the sheet,
        // no panel is painted.
        shown?.let {
            // Binding phase to painted lets the Failed branch read painted.message through a smart
            // cast.
            when (val painted = phase) {
                is OllamaDownloadCenter.Download.Phase.Failed -> {
                    // Turns the raw error text into a display message and an optional hint; the
                    // hint becomes the footer below.
                    val failure = OllamaDownloadCenter.classifyPullError(painted.message)
                    InsetGroup(Modifier.padding(top = 16.dp)) {
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                "failed",
                                color = GaldatorColors.red,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Spacer(Modifier.weight(1f))
                            // Bytes appear only when the center reports them for this pull.
                            it.bytes?.let { b ->
                                Text(
                                    b,
                                    color = GaldatorColors.secondaryLabel,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        }
                        Text(
                            failure.message, color = GaldatorColors.secondaryLabel,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        )
                        Row(
                            Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(20.dp),
                        ) {
                            // Uses the pull's own id and the current base. startedId is left as it
                            // is, so a retried pull closes the sheet on completion only if it was
                            // started from this sheet.
                            Row(Modifier.clickable {
                                // Restart the same pull against the same server.
                                center.start(it.id, base)
                            }.testTag("ollamaPull.retry"), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                RefreshGlyph(GaldatorColors.tint, size = 16.dp)
                                Text("retry", color = GaldatorColors.tint, style = MaterialTheme.typography.bodyLarge)
                            }
                            // Clearing startedId makes the lookup fall back to the typed ref, so
                            // the panel goes away unless another pull matches that ref.
                            Text(
                                "dismiss",
                                color = GaldatorColors.red,
                                style = MaterialTheme.typography.bodyLarge,
                                modifier = Modifier.clickable { center.dismiss(it.id); startedId = null },
                            )
                        }
                    }
                    // Footer appears only when the classifier supplies a hint.
                    failure.hint?.let { GroupFooter(it) }
                }
                else -> {
                    InsetGroup(Modifier.padding(top = 16.dp)) {
                        Column(
                            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // A known fraction while Active gives a determinate bar; for example,
                            // 0.25 fills a quarter of it. A known fraction in any other phase, or
                            // no fraction at all, gives an indeterminate bar, orange while
                            // Reconnecting and tint otherwise.
                            it.fraction?.let { f ->
                                if (phase is OllamaDownloadCenter.Download.Phase.Active) {
                                    LinearProgressIndicator(
                                        { f.toFloat() }, Modifier.fillMaxWidth().height(4.dp),
                                        color = GaldatorColors.tint, trackColor = GaldatorColors.fill,
                                    )
                                } else {
                                    LinearProgressIndicator(Modifier.fillMaxWidth().height(4.dp), color = if (phase ==
                                        OllamaDownloadCenter.Download.Phase.Reconnecting) GaldatorColors.orange else GaldatorColors.tint, trackColor = GaldatorColors.fill)
                                }
                            } ?: LinearProgressIndicator(Modifier.fillMaxWidth().height(4.dp), color = if (phase ==
                                OllamaDownloadCenter.Download.Phase.Reconnecting) GaldatorColors.orange else GaldatorColors.tint, trackColor = GaldatorColors.fill)
                            Row(
                                Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // The center's status text is shown lowercased, with the byte
                                // figure pushed to the right by the spacer.
                                Text(
                                    it.status.lowercase(),
                                    color = GaldatorColors.secondaryLabel,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                                Spacer(Modifier.weight(1f))
                                it.bytes?.let { b ->
                                    Text(
                                        b,
                                        color = GaldatorColors.secondaryLabel,
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                }
                            }
                        }
                        // Clears startedId along with the cancel call, so a later Done phase for
                        // this id cannot trigger onCompleted.
                        InsetRow("stop", onClick = { center.cancel(it.id); startedId = null }, color = GaldatorColors.red)
                    }
                    // Shown only for pulls still in progress, not failed ones.
                    GroupFooter("the pull runs on the server — close this sheet and keep using galdator; it keeps downloading.")
                }
            }
        }
    }
}

/**
 * The installed model a typed ref is asking for, if any, resolved through the adapter's
 * own matching rules.
 */
private fun installedMatch(ref: String, installed: List<String>): String? {
    // Nothing installed is nothing to match.
    if (installed.isEmpty()) return null
    // The empty-list check means that while the list is still loading, or after a failed probe, no
    // ref counts as installed and the adapter is never asked.
    return OllamaAdapter.installedMatch(ref, installed)
}

/**
 * A row that opens [url] through [onOpen] instead of filling in a ref.
 */
@Composable
private fun BrowseLink(title: String, subtitle: String, url: String, onOpen: (String) -> Unit) {
    // The url is captured here, so the caller's onOpen receives the exact link the row was built
    // with.
    InsetRow(
        title,
        subtitle,
        onClick = { onOpen(url) },
        trailing = {
            Text("↗", color = GaldatorColors.tertiaryLabel, style = MaterialTheme.typography.bodyLarge)
        },
    )
}
