/*
 * Shows one model's details, starting from the given entry and switching to a live entry when a
 * lookup returns one. While the screen is up it sets the status bar icon appearance and puts back
 * the previous value on dispose. Two independent effects fetch the live entry and the provider
 * offers through runLoad. Their state is remembered per model, so moving to another model resets
 * both. The facts, links and the "served by" section are all derived from whichever entry is
 * shown. runLoad turns a failed lookup into null and lets cancellation pass through.
 */
package ai.galdator.app

import ai.galdator.providers.KnownModel
import ai.galdator.providers.ModelCatalog
import ai.galdator.providers.ModelOffer
import ai.galdator.providers.metaLabel
import android.app.Activity
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import java.util.concurrent.CancellationException

/**
 * The model card: what the catalog knows of [model], refreshed from the live listing when
 * [onLiveInfo] is given, and the providers serving it when [onOffers] is given. The id copies on
 * tap; links open in the browser. While the card is up the status bar icons follow [useDarkIcons].
 */
@Composable
fun ModelDetailScreen(
    model: KnownModel,
    confidentialityNote: String?,
    onCopy: (String) -> Unit,
    onBack: () -> Unit,
    onLiveInfo: (suspend () -> KnownModel?)? = null,
    onOffers: (suspend () -> List<ModelOffer>)? = null,
    useDarkIcons: Boolean = true,
) {
    val view = LocalView.current
    // A change of useDarkIcons first runs onDispose, which restores the earlier value, and then
    // applies the new one.
    DisposableEffect(view, useDarkIcons) {
        // When the view's context is not itself an Activity, controller is null and the effect
        // changes nothing.
        val controller = (view.context as? Activity)?.window?.let { WindowCompat.getInsetsController(it, view) }
        // The value in place before this screen is kept so dispose can restore it rather than set
        // a fixed value.
        val before = controller?.isAppearanceLightStatusBars
        controller?.isAppearanceLightStatusBars = useDarkIcons
        // Restores only when a value was read, so a missing controller leaves the bar untouched.
        onDispose { before?.let { controller.isAppearanceLightStatusBars = it } }
    }
    // The live entry replaces the cached one once it arrives; a failed or empty lookup keeps it.
    var live by remember(model) { mutableStateOf<KnownModel?>(null) }
    // Restarts when the model or the onLiveInfo reference changes, which cancels the lookup still
    // running.
    LaunchedEffect(model, onLiveInfo) {
        // With no onLiveInfo this sets null, so the passed model is shown.
        live = onLiveInfo?.let { load -> runLoad { load() } }
    }
    // null while loading; a failure reads as an empty list with its note.
    var offers by remember(model) { mutableStateOf<List<ModelOffer>?>(null) }
    // Both a failure and a real empty answer reach the UI as an empty list; this flag tells them
    // apart.
    var offersFailed by remember(model) { mutableStateOf(false) }
    LaunchedEffect(model, onOffers) {
        // Without onOffers, offers stays null, but the "served by" section is then not drawn at
        // all.
        val load = onOffers ?: return@LaunchedEffect
        val got = runLoad { load() }
        // A lookup that threw gives got == null, so the flag is set and the list is empty, which
        // reads "couldn't load the providers".
        offersFailed = got == null
        offers = got.orEmpty()
    }
    val shown = live ?: model
    val uriHandler = LocalUriHandler.current
    GroupedPage(
        titleBar = {
            NavBar(
                title = shown.displayName.lowercase(),
                leading = { CircleButton(icon = Icons.Filled.Close, desc = "close", onClick = onBack) },
            )
        },
        topInset = LABEL_FIRST_INSET,
    ) {
        // The summary footer appears only when it is non-blank.
        shown.summary?.takeIf { it.isNotBlank() }?.let { GroupFooter(it) }
        // Each pair is label to value. Null entries drop out, so only known facts get a row.
        // Vendor is the one unconditional entry. Extra costs are appended last with lowercased
        // labels.
        val facts = listOfNotNull(
            "vendor" to shown.vendor.lowercase(),
            shown.metaLabel.takeIf { it.isNotEmpty() }?.let { "price · context" to it },
            shown.maxOutputTokens?.let { "longest answer" to "${ModelCatalog.contextLabel(it)} tokens" },
            shown.knowledgeCutoff?.let { "knows up to" to it },
            shown.parameterSize?.let { "size" to it },
            shown.quantization?.let { "quantization" to it },
            shown.openWeights?.let { "weights" to if (it) "open" else "closed" },
            shown.capabilities?.takeIf { it.isNotEmpty() }?.let { caps -> "can" to caps.joinToString(", ") { it.name.lowercase() } },
            shown.reasoningEfforts.takeIf { it.isNotEmpty() }?.let { "reasoning" to it.joinToString(", ") },
            shown.inputModalities.takeIf { it.isNotEmpty() }?.let { "reads" to it.joinToString(", ") },
            shown.deprecationLabel?.let { "serving" to it },
        ) + shown.extraCosts.map { it.label.lowercase() to it.amount }
        // The id row always comes first, ahead of the facts.
        InsetGroup {
            InsetRow(
                title = shown.id,
                subtitle = "model id · tap to copy",
                onClick = { onCopy(shown.id) },
                trailing = { CopyGlyph() },
                titleMaxLines = 3,
                modifier = Modifier.testTag("modelCard.id"),
            )
            // The last fact has no divider under it.
            facts.forEachIndexed { i, (label, value) ->
                InsetRow(
                    title = label,
                    trailing = { Text(value, color = GaldatorColors.secondaryLabel) },
                    showDivider = i < facts.lastIndex,
                )
            }
        }
        // The note sits below the facts in the verified colour.
        confidentialityNote?.let { GroupFooter(it, tone = GaldatorColors.verified) }
        // Up to three links; the "links" label and group are left out entirely when there are
        // none.
        val links = listOfNotNull(
            shown.modelPageURL?.let { "model page" to it },
            shown.huggingFaceURL?.let { "hugging face" to it },
            shown.githubURL?.let { "github" to it },
        )
        if (links.isNotEmpty()) {
            SectionLabel("links")
            InsetGroup(inset = 52.dp) {
                // Failures to open a url are swallowed, as on the sources sheet.
                links.forEachIndexed { i, (label, url) ->
                    InsetRow(
                        title = label,
                        subtitle = url,
                        leading = { ArrowUpRightGlyph() },
                        onClick = { runCatching { uriHandler.openUri(url) } },
                        showDivider = i < links.lastIndex,
                    )
                }
            }
        }
        // The section appears whenever offers were asked for, even before they arrive.
        if (onOffers != null) {
            SectionLabel("served by")
            val list = offers
            InsetGroup {
                // null means still loading; an empty list is either a failure or no providers,
                // chosen by offersFailed.
                when {
                    list == null -> InsetRow(title = "loading providers…", titleColor = GaldatorColors.secondaryLabel, showDivider = false)
                    list.isEmpty() -> InsetRow(
                        title = if (offersFailed) "couldn't load the providers" else "no providers listed",
                        titleColor = GaldatorColors.secondaryLabel,
                        showDivider = false,
                    )
                    else -> list.forEachIndexed { i, offer ->
                        InsetRow(
                            title = offer.title,
                            subtitle = listOfNotNull(
                                if (offer.isFree) "free" else offer.price.takeIf { it.isNotBlank() },
                                offer.contextTokens?.let { "${ModelCatalog.contextLabel(it)} context" },
                                offer.quantization,
                                offer.latencyLabel,
                                offer.throughputLabel,
                                offer.uptimeLabel?.let { "$it up" },
                                "no retention".takeIf { offer.isZeroDataRetention },
                            ).joinToString(" · "),
                            showDivider = i < list.lastIndex,
                        )
                    }
                }
            }
        }
    }
}

/** Runs one card lookup; a failure other than cancellation reads as null. */
internal suspend fun <T> runLoad(load: suspend () -> T?): T? = try {
    // The lookup runs in the caller's coroutine.
    load()
} catch (e: CancellationException) {
    // Cancellation is rethrown so that a restarted or disposed effect stops instead of writing
    // null into state.
    throw e
} catch (_: Exception) {
    // Any other Exception becomes null; Throwables that are not Exceptions still propagate.
    null
}
