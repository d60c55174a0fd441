package ai.galdator.app

import ai.galdator.inference.GroundingSource
import ai.galdator.providers.KnownModel
import ai.galdator.providers.ModelBrowserDoor
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity

/**
 * Hosts the sheets drawn over the root screen: the top route, its child,
 * the model card, the grounding sources and the attach sheet.
 */
@Composable
private fun RootSheets(
    top: Route?,
    firstRun: Boolean,
    route: MutableState<Route>,
    chatText: MutableState<String>,
    dragOffset: MutableFloatState,
    preview: BackPreview,
    previewProgress: State<Float>,
    child: Route?,
    state: AppState,
    context: Context,
    conversationId: MutableState<Long?>,
    fontScale: Float,
    modelsReturn: MutableState<Route>,
    inModels: (Route) -> Boolean,
    editPrompt: MutableState<Boolean>,
    profilesBack: MutableState<Route>,
    lastAddedModelId: MutableState<String?>,
    renderSheet: @Composable ((Route) -> Unit),
    childParent: MutableState<Route?>,
    modelCard: MutableState<Pair<KnownModel, ModelBrowserDoor>?>,
    chatModelCard: MutableState<Pair<KnownModel, ModelBrowserDoor>?>,
    ctx: Context,
    useDarkIcons: State<Boolean>,
    pendingSources: MutableState<List<GroundingSource>?>,
    sourcesAnchor: MutableState<List<GroundingSource>>,
    pendingAttach: MutableState<AttachSheetRequest?>,
    attachAnchor: MutableState<AttachSheetRequest?>,
) {
    // Detents depend on the top route, first-run state, the current density's font scale and the
    // screen height, so they are recomputed when any of these change.
    val tops = sheetTops(
        top = top,
        whereFirstRun = firstRun,
        fontScale = LocalDensity.current.fontScale,
        screenHeightDp = LocalConfiguration.current.screenHeightDp,
    )
    // Dismissing the top sheet returns to chat. When top is null the label falls back to
    // modelsReturn, so a closing sheet still carries a route name.
    IosSheet(
        shown = top != null,
        detentTops = tops,
        onDismiss = { rootToChat(chatText, route) },
        drawUnderTopEdge = top == Route.Threads || top == Route.Where ||
            top == Route.ReasoningLevels,
        containerColor = GaldatorColors.groupedBackground,
        dragOffsetPx = dragOffset,
        // Only the top sheet follows a back preview aimed at it.
        renderedProgress = { if (preview == BackPreview.SHEET) previewProgress.value else 0f },
        accessibilityLabel = "sheet:" + NavTrace.name(top ?: modelsReturn.value),
    ) {
        RootSheetContent(
            child = child, top = top, modelsReturn = modelsReturn,
            inModels = inModels, preview = preview, editPrompt = editPrompt,
            profilesBack = profilesBack, lastAddedModelId = lastAddedModelId,
            renderSheet = renderSheet,
        )
    }
    // Dismissing the child sheet runs the full root back action rather than just clearing the
    // child.
    IosSheet(
        shown = child != null,
        detentTops = listOf(0.083f),
        onDismiss = { rootBackAction(state, context, route, chatText, conversationId) },
        drawUnderTopEdge = false,
        scrimAlpha = 0.3f,
        containerColor = GaldatorColors.groupedBackground,
        renderedProgress = { if (preview == BackPreview.CHILD) previewProgress.value else 0f },
        accessibilityLabel = "sheet:" + NavTrace.name(child ?: childParent.value),
    ) {
        // With no child on top, the retained parent route is drawn instead.
        (child ?: childParent.value)?.let { renderSheet(it) }
    }
    // Dismissing clears only modelCard. chatModelCard, which supplies the content, is left
    // unchanged here.
    IosSheet(
        shown = modelCard.value != null,
        detentTops = listOf(0.083f),
        onDismiss = { modelCard.value = null },
        drawUnderTopEdge = false,
        containerColor = GaldatorColors.groupedBackground,
        accessibilityLabel = "sheet:modelcard",
    ) {
        // Content reads chatModelCard, not modelCard, so clearing modelCard hides the sheet
        // without emptying it in this function.
        chatModelCard.value?.let { (card, fromDoor) ->
            ModelDetailScreen(
                model = card,
                confidentialityNote = card.confidentialityNote,
                onCopy = remember(ctx) { { v: String -> Clipboard.copy(ctx, v) } },
                onBack = { modelCard.value = null },
                // Each loader is bound to the card it was opened from.
                onLiveInfo = fromDoor.liveLoader?.let { load ->
                    remember(load, card) { suspend { load(card) } }
                },
                onOffers = fromDoor.offersLoader?.let { loadOffers ->
                    remember(loadOffers, card) { suspend { loadOffers(card) } }
                },
                useDarkIcons = useDarkIcons.value,
            )
        }
    }
    // Detent heights follow the number of anchored sources and the passed font scale, not the
    // pending list.
    IosSheet(
        shown = pendingSources.value != null,
        detentTops = sourcesSheetTops(sourcesAnchor.value.size, fontScale),
        onDismiss = { pendingSources.value = null },
        drawUnderTopEdge = true,
        containerColor = GaldatorColors.groupedBackground,
        accessibilityLabel = "sheet:sources",
    ) {
        // Draws the anchored list, so clearing pendingSources only flips shown.
        GroundingSourcesView(sourcesAnchor.value, onClose = { pendingSources.value = null })
    }
    IosSheet(
        shown = pendingAttach.value != null,
        detentTops = attachSheetTops(fontScale),
        onDismiss = { pendingAttach.value = null },
        drawUnderTopEdge = true,
        containerColor = GaldatorColors.groupedBackground,
        accessibilityLabel = "sheet:attach",
    ) {
        // Content comes from attachAnchor, while shown follows pendingAttach. Closing clears only
        // the pending request.
        attachAnchor.value?.let { request ->
            AttachSheet(
                request = request,
                onClose = { pendingAttach.value = null },
            )
        }
    }
}
