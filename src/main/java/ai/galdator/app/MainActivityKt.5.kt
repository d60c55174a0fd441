package ai.galdator.app

import ai.galdator.inference.GroundingSource
import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// Chat surface at the bottom of the root, scaled and shifted while a route is on top of it,
// followed by the route layer drawn in the elevated palette.
@Composable
private fun BoxWithConstraintsScope.RootContent(
    route: Route?,
    backPreview: BackPreview,
    previewProgress: State<Float>,
    secondaryRoute: Route?,
    groundingSources: MutableState<List<GroundingSource>>,
    attachRequest: MutableState<AttachSheetRequest>,
    chatContent: @Composable (Route.Chat) -> Unit,
    chat: Route.Chat,
    currentRoute: MutableState<Route?>,
    chatInputFocusRequested: MutableState<Boolean>,
    providers: State<List<Provider>>,
    sheetOpen: MutableState<Boolean>,
    appState: AppState,
    context: Context,
    overlayState: MutableState<*>,
    onNavigate: (Route) -> Unit,
    libraryState: MutableState<*>,
    settingsState: MutableState<*>,
    searchState: MutableState<*>,
    backStack: MutableState<*>,
    transitionState: MutableState<*>,
    appContext: Context,
    keyboardState: State<*>,
    sourcesSheetState: MutableState<*>,
    attachSheetState: MutableState<*>,
) {
    val availableHeight = maxHeight
    val backProgress = remember { mutableFloatStateOf(0f) }
    val density = LocalDensity.current
    val chatContentPx = with(density) { 56.dp.toPx() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .semantics {
                // The chat stays composed under an open route but is hidden from accessibility
                // services.
                if (route != null) hideFromAccessibility()
            }
            .graphicsLayer {
                // State is read inside the layer block, so progress changes redraw the layer
                // without recomposing the chat.
                applyBackPreviewLayer(backProgress, backPreview, chatContentPx, previewProgress, this)
            },
    ) {
        CompositionLocalProvider(
            localSourcesPresenter provides { sources -> groundingSources.value = sources },
            localAttachPresenter provides { request -> attachRequest.value = request },
        ) {
            chatContent(chat)
        }
    }

    val focusManager = LocalFocusManager.current
    // Keyed on a boolean, so focus is cleared once when moving to a non-chat route, not on every
    // route change.
    val leavingChat = currentRoute.value != null && currentRoute.value !is Route.Chat
    LaunchedEffect(leavingChat) {
        if (leavingChat) {
            focusManager.clearFocus(force = true)
            chatInputFocusRequested.value = false
        }
    }

    val themedRoot = elevated(GaldatorColors.palette)
    val retainedRoute = remember { mutableStateOf<Route?>(null) }
    val retainedSecondaryRoute = remember { mutableStateOf<Route?>(null) }
    // These keep the last non-null route, so they still hold a value after the route is cleared.
    if (route != null) {
        retainedRoute.value = route
    }
    if (secondaryRoute != null) {
        retainedSecondaryRoute.value = secondaryRoute
    }
    val emptyProviders = providers.value.isEmpty()
    CompositionLocalProvider(LocalGaldatorPalette provides themedRoot) {
        themedRootContent(
            route,
            emptyProviders,
            currentRoute,
            sheetOpen,
            backProgress,
            backPreview,
            previewProgress,
            secondaryRoute,
            appState,
            context,
            overlayState,
            availableHeight,
            retainedRoute,
            onNavigate,
            libraryState,
            settingsState,
            searchState,
            chatContent,
            retainedSecondaryRoute,
            backStack,
            transitionState,
            appContext,
            keyboardState,
            groundingSources,
            sourcesSheetState,
            attachRequest,
            attachSheetState,
        )
    }
}

private fun applyBackPreviewLayer(
    progress: MutableFloatState,
    preview: BackPreview,
    offsetPx: Float,
    previewProgress: State<Float>,
    scope: GraphicsLayerScope,
) {
    val interactive = progress.floatValue
    // The preview factor counts only when the back preview is the chat itself.
    val behind = if (preview == BackPreview.CHAT) previewProgress.value else 0f
    // Both factors multiply: a full drag shrinks by 8% and a full chat preview by 5%. Drag 0.5
    // with no preview gives 0.96; both at 1 give 0.92 * 0.95 = 0.874.
    val scale = (1f - 0.08f * interactive) * (1f - (1f - 0.95f) * behind)
    scope.scaleX = scale
    scope.scaleY = scale
    // Scaling is anchored at the top centre, so the surface shrinks toward the top edge while
    // translationY moves it down by up to 56dp at full drag.
    scope.transformOrigin = TransformOrigin(0.5f, 0f)
    scope.translationY = offsetPx * interactive
    // Corners are rounded and clipped only while the surface is transformed; at rest it stays
    // unclipped.
    if (interactive > 0f || behind > 0f) {
        scope.shape = RoundedCornerShape(10.dp)
        scope.clip = true
    }
}

private fun currentRouteOf(state: MutableState<Route?>): Route? = state.value

private fun pendingRouteOf(state: MutableState<Route?>): Route? = state.value
