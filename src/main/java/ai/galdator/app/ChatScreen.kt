/*
 * Draws the chat screen: a transcript list above a composer made of a chip row, an image tray and
 * a text field, plus the alerts that a send, a refused image or a download offer can raise. Every
 * image action (plus tap, paste, tray removal, a late pick) goes through fire, which asks
 * ComposerImagesMachine for effects given the current tray and applies them to the view model's
 * tray, pending-count and note states. A one-slot array always holds a dispatcher rebuilt on each
 * recomposition, so work that lands later calls with current values. A held send or retry is
 * recorded in sendPrep, and ChatGateAlert turns it into choices that re-verify, send anyway or
 * drop the held turn. The transcript tracks drags, pins to the end while a reply streams, and
 * sizes a trailing spacer from placeholderPx so the latest question can sit at the top.
 */
package ai.galdator.app

import ai.galdator.app.imaging.CantSeeRoute
import ai.galdator.app.imaging.ComposerImages
import ai.galdator.app.imaging.ComposerImagesMachine
import ai.galdator.app.imaging.ComposerPaste
import ai.galdator.app.imaging.ImageCaps
import ai.galdator.app.imaging.ImageCopy
import ai.galdator.app.imaging.ImageDecodeFrame
import ai.galdator.app.imaging.ShareIn
import ai.galdator.app.imaging.SheetFocus
import ai.galdator.chat.Arrival
import ai.galdator.chat.SendPrep
import ai.galdator.confidential.TrustChipMode
import ai.galdator.confidential.TrustSendPolicy
import ai.galdator.inference.GroundingSource
import ai.galdator.inference.LlmError
import ai.galdator.inference.ReasoningEffort
import ai.galdator.providers.WhereLocality
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.content.contentReceiver
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch


/**
 * Returns the state's current value; a read inside composition or a snapshotFlow block is recorded
 * as a snapshot read, so that caller reacts when the flag changes.
 */
fun readFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Reads the held gate reason; ChatGateAlert uses a null result to draw nothing.
 */
private fun sendPrep(state: MutableState<SendPrep?>): SendPrep? = state.value

/**
 * Apply a tap or paste event to the composer image machine and run what it emits.
 */
internal fun fire(
    manager: FocusManager,
    openWhere: () -> Unit,
    openWherePlain: (() -> Unit)?,
    scope: CoroutineScope,
    model: ChatViewModel,
    images: MutableState<List<ImageDecodeFrame.Decoded>>,
    pickImages: (suspend (Int, (Int) -> Unit) -> List<ImageDecodeFrame>)?,
    presentSheet: ((AttachSheetRequest) -> Unit)?,
    camera: (suspend (() -> Unit) -> ImageDecodeFrame?)?,
    sheetFlag: Boolean,
    sheetText: String,
    imageLimit: Int,
    pending: MutableState<Int>,
    alert: MutableState<String?>,
    fireHolder: Array<((ComposerImagesMachine.Event, suspend () -> List<ImageDecodeFrame>, Int) -> Unit)?>,
    event: ComposerImagesMachine.Event,
    frames: suspend () -> List<ImageDecodeFrame> = { emptyList() },
    removeIndex: Int = -1,
    directFrames: List<ImageDecodeFrame.Decoded>? = null,
    pendingN: Int = 0,
) {
    // The machine gets a state built from the current tray plus the event, and returns effects
    // that are applied below in list order, against the tray as it stands when each one runs.
    val result = ComposerImagesMachine.next(chatScreenImagesState(images), event)
    // Any effect that opens the sheet drops the keyboard first.
    if (result.effects.any { SheetFocus.dropsKeyboard(it) }) manager.clearFocus()
    // CLOSE_ATTACH_SHEET, SEND_IMAGES and SEND_TEXT are matched but do nothing here, so an event
    // that yields only those leaves the tray and note unchanged.
    result.effects.forEach { effect ->
        when (effect) {
            // Presents the sheet with withRoute = false; the same presenter gets the picker,
            // camera, limit and the shared dispatcher so a pick from the sheet lands through fire
            // again.
            ComposerImagesMachine.Effect.OPEN_ATTACH_SHEET ->
                chatScreenPresentAttachSheet(
                    pickImages, presentSheet, manager, camera, sheetFlag, sheetText, imageLimit,
                    images, pending, scope, alert, model, fireHolder, withRoute = false
                )
            // Same presenter call as above, differing only in withRoute = true.
            ComposerImagesMachine.Effect.OPEN_ATTACH_SHEET_CANT_SEE ->
                chatScreenPresentAttachSheet(
                    pickImages, presentSheet, manager, camera, sheetFlag, sheetText, imageLimit,
                    images, pending, scope, alert, model, fireHolder, withRoute = true
                )
            ComposerImagesMachine.Effect.OPEN_WHERE -> {
                // The note is cleared before leaving for the where screen, so a stale tray message
                // is not left behind.
                alert.value = null
                openWhere()
            }
            // When no plain callback is given this effect does nothing.
            ComposerImagesMachine.Effect.OPEN_WHERE_PLAIN ->
                openWherePlain?.invoke()
            // Already-decoded frames replace the whole tray rather than appending. Otherwise the
            // frames lambda is run inside a coroutine on the given scope, with pendingN telling
            // chatScreenLand how many reads were announced through pendingStarted.
            ComposerImagesMachine.Effect.ATTACH -> if (directFrames != null) {
                // Frames that are already decoded replace the tray directly.
                images.value = directFrames
            } else scope.launch { chatScreenLand(model, imageLimit, pendingN, frames) }
            ComposerImagesMachine.Effect.REMOVE -> {
                // Drops only the tapped index; with tray [a, b, c] and removeIndex 1 the result is
                // [a, c]. The default -1 matches no index, so nothing is removed.
                images.value = images.value.filterIndexed { i, _ -> i != removeIndex }
                alert.value = null
            }
            ComposerImagesMachine.Effect.REMOVE_ALL -> {
                // Clears every staged image and the note together.
                images.value = emptyList()
                alert.value = null
            }
            // The refusal is shown through the view model, which sets the image refusal state
            // drawn by ChatScreen.
            ComposerImagesMachine.Effect.SHOW_REFUSED_ALERT -> model.refuseImages()
            ComposerImagesMachine.Effect.CLOSE_ATTACH_SHEET, ComposerImagesMachine.Effect.SEND_IMAGES, ComposerImagesMachine.Effect.SEND_TEXT -> Unit
        }
    }
}

/** Handles a tap on the attach button: shows the prompt when asked to, otherwise fires the tap event. */
private fun openAttach(
    pickImages: (suspend (Int, (Int) -> Unit) -> List<ImageDecodeFrame>)?,
    showsPrompt: Boolean,
    prompt: MutableState<Boolean>,
    model: ChatViewModel,
    manager: FocusManager,
    openWhere: () -> Unit,
    openWherePlain: (() -> Unit)?,
    scope: CoroutineScope,
    images: MutableState<List<ImageDecodeFrame.Decoded>>,
    presentSheet: ((AttachSheetRequest) -> Unit)?,
    camera: (suspend (() -> Unit) -> ImageDecodeFrame?)?,
    sheetFlag: Boolean,
    sheetText: String,
    imageLimit: Int,
    pending: MutableState<Int>,
    alert: MutableState<String?>,
    fireHolder: Array<((ComposerImagesMachine.Event, suspend () -> List<ImageDecodeFrame>, Int) -> Unit)?>,
) {
    // With no picker the attach tap is ignored, matching ChatScreen, which only draws the button
    // when a picker exists.
    if (pickImages == null) return
    // While an image-capable model download is offered, the tap raises that offer instead of
    // opening anything.
    if (showsPrompt) {
        prompt.value = true
        return
    }
    // The event tells the machine whether the current model can take images, so it can pick the
    // plain sheet or the can't-see one.
    fire(
        manager, openWhere, openWherePlain, scope, model, images, pickImages, presentSheet, camera,
        sheetFlag, sheetText, imageLimit, pending, alert, fireHolder,
        if (chatScreenCantSeeNow(model)) ComposerImagesMachine.Event.TAP_PLUS_BLIND else ComposerImagesMachine.Event.TAP_PLUS_SEES
    )
}

/** Reads pasted image Uris, plus the pasted data URL when it still fits, into the tray. */
private fun pasted(
    readUris: (suspend (List<Uri>) -> List<ImageDecodeFrame>)?,
    imageLimit: Int,
    showsPrompt: Boolean,
    readUrl: (suspend (String) -> ImageDecodeFrame)?,
    model: ChatViewModel,
    images: MutableState<List<ImageDecodeFrame.Decoded>>,
    pending: MutableState<Int>,
    prompt: MutableState<Boolean>,
    alert: MutableState<String?>,
    manager: FocusManager,
    openWhere: () -> Unit,
    openWherePlain: (() -> Unit)?,
    scope: CoroutineScope,
    pickImages: (suspend (Int, (Int) -> Unit) -> List<ImageDecodeFrame>)?,
    presentSheet: ((AttachSheetRequest) -> Unit)?,
    camera: (suspend (() -> Unit) -> ImageDecodeFrame?)?,
    sheetFlag: Boolean,
    sheetText: String,
    fireHolder: Array<((ComposerImagesMachine.Event, suspend () -> List<ImageDecodeFrame>, Int) -> Unit)?>,
    texts: List<String>,
    items: List<ComposerPaste.Item>,
    dataUrl: String?,
) {
    // No Uri reader means pasted image Uris cannot be read, so the paste is ignored here.
    if (readUris == null) return
    // Room is what is left of the per-send limit after staged and still-loading images.
    val room = ComposerImages.room(imageLimit, images.value.size, pending.value)
    // The Uris are capped at room, so a full tray gives an empty list and the paste is dropped;
    // ChatScreen's receiver has already claimed it by then.
    val uris = ComposerPaste.imageUris(texts, items, room)
    if (uris.isEmpty()) return
    // The download offer is checked only after image Uris were found, so text-only pastes never
    // raise it.
    if (showsPrompt) {
        prompt.value = true
        return
    }
    // A non-null block message is shown as the tray note and nothing is read.
    val blocked = chatScreenAttachBlocked(imageLimit, images, pending)
    if (blocked != null) {
        alert.value = blocked
        return
    }
    // The data URL is read too only when it still fits beside the Uris.
    val urlRead = if (readUrl != null && dataUrl != null && uris.size < room) readUrl else null
    val pendingN = uris.size + if (urlRead == null) 0 else 1
    // Announcing the reads before firing lets the tray draw one spinner per image while they are
    // read.
    model.pendingStarted(pendingN)
    // The frames lambda reads the Uris first, then the data URL, so the URL image lands last;
    // dataUrl is non-null whenever urlRead is, by the check above.
    fire(
        manager, openWhere, openWherePlain, scope, model, images, pickImages, presentSheet, camera,
        sheetFlag, sheetText, imageLimit, pending, alert, fireHolder, ComposerImagesMachine.Event.PASTE,
        frames = {
            val read = readUris(uris.map { Uri.parse(it) })
            val fromUrl = if (urlRead == null) null else urlRead(checkNotNull(dataUrl))
            read + listOfNotNull(fromUrl)
        },
        pendingN = pendingN
    )
}

/** Reads a pasted data URL into the tray. */
private fun pastedDataUrl(
    readUrl: (suspend (String) -> ImageDecodeFrame)?,
    showsPrompt: Boolean,
    model: ChatViewModel,
    prompt: MutableState<Boolean>,
    imageLimit: Int,
    images: MutableState<List<ImageDecodeFrame.Decoded>>,
    pending: MutableState<Int>,
    alert: MutableState<String?>,
    manager: FocusManager,
    openWhere: () -> Unit,
    openWherePlain: (() -> Unit)?,
    scope: CoroutineScope,
    pickImages: (suspend (Int, (Int) -> Unit) -> List<ImageDecodeFrame>)?,
    presentSheet: ((AttachSheetRequest) -> Unit)?,
    camera: (suspend (() -> Unit) -> ImageDecodeFrame?)?,
    sheetFlag: Boolean,
    sheetText: String,
    fireHolder: Array<((ComposerImagesMachine.Event, suspend () -> List<ImageDecodeFrame>, Int) -> Unit)?>,
    url: String,
) {
    // Without a decoder a pasted data URL cannot be turned into an image, so it is ignored.
    if (readUrl == null) return
    // Same order as pasted: download offer first, then the block message, then one announced read.
    if (showsPrompt) {
        prompt.value = true
        return
    }
    val blocked = chatScreenAttachBlocked(imageLimit, images, pending)
    if (blocked != null) {
        alert.value = blocked
        return
    }
    // Exactly one read is announced, matching the single frame the lambda below returns.
    model.pendingStarted(1)
    fire(
        manager, openWhere, openWherePlain, scope, model, images, pickImages, presentSheet, camera,
        sheetFlag, sheetText, imageLimit, pending, alert, fireHolder, ComposerImagesMachine.Event.PASTE,
        frames = { listOf(readUrl(url)) },
        pendingN = 1
    )
}

/** Ground left below the button rows, under the title. */
val TITLE_GROUND_BELOW_BUTTONS: Dp = 8.dp

/** The fade that marries the composer to the transcript. */
@Composable
private fun BottomEdge(insetPx: Int, modifier: Modifier) {
    // The fade blends into the page background so the transcript vanishes under the composer in
    // the page's own colour.
    val page = MaterialTheme.colorScheme.background
    val density = LocalDensity.current
    // Reaches from the composer's block top up through the fade zone.
    val targetHeight = with(density) { insetPx.toDp() } - ComposerEdge.BLOCK_TOP + ComposerEdge.FADE
    // A height no more than FADE means the composer is no taller than its chip row, leaving no
    // block to cover.
    if (targetHeight <= ComposerEdge.FADE) return   // nothing to paint

    Canvas(modifier.height(targetHeight)) {
        // Fraction of the drawn rect taken by the fade; the rest is plain page colour.
        val topOfDrawn = ComposerEdge.FADE.toPx() / size.height
        drawRect(
            Brush.verticalGradient(
                0f to page.copy(alpha = 0f),
                topOfDrawn to page,
                1f to page,
            ),
        )
    }
}

/**
 * The height the transcript has to reserve so the latest question can sit at the top of the
 * transcript area while its answer is below it. It is zero once the last message is the user's,
 * and keeps the previous value while streaming if the question is scrolled out of view.
 */
internal fun transcriptReserve(
    layout: LazyListLayoutInfo,
    messages: List<ChatMessage>,
    streaming: Boolean,
    previous: Int,
): Int {
    // With no messages there is no question to anchor, so the last reserve is kept.
    if (messages.isEmpty()) return previous
    // A question with no answer yet needs no room below it.
    if (messages.last().role == "user") return 0
    // Message rows are the list's first items, so a message index is also its list index.
    val userIndex = messages.indexOfLast { it.role == "user" }
    // When the question is off screen its size is unknown: a streaming reply keeps the old reserve
    // to avoid a jump, and an idle list drops it.
    val anchor = layout.visibleItemsInfo.find { it.index == userIndex } ?: return if (streaming) previous else 0
    // The last list item is the reserve spacer itself, which is never measured as answer ink.
    val lastIndex = layout.totalItemsCount - 1
    // Lowest visible item between the question and the last list item.
    val lowest = layout.visibleItemsInfo
        .filter { it.index > userIndex && it.index < lastIndex }
        .maxByOrNull { it.index }
    // The anchor's size, the viewport height and both paddings, plus the ink below the question's
    // bottom edge, feed the geometry; its placeholder is truncated to whole pixels.
    return TranscriptAnchorGeometry(
        anchor.size.toDouble(),
        (layout.viewportEndOffset - layout.viewportStartOffset).toDouble(),
        layout.beforeContentPadding.toDouble(),
        layout.afterContentPadding.toDouble(),
        TranscriptInk.below(
            (anchor.offset + anchor.size).toDouble(),
            lowest?.let { (it.offset + it.size).toDouble() },
            lowest != null && lowest.index < lastIndex - 1,
        ),
    ).placeholder.toInt()
}

/** Breathing: eases the pulse between dim and full, forever. */
suspend fun lockBreath(pulse: Animatable<Float, AnimationVector1D>): Nothing {
    // The first leg starts from wherever the alpha is, then the loop swings between 1 and 0.45; it
    // only ends when the calling coroutine is cancelled.
    pulse.animateTo(0.45f, Motion.breathHalf())
    while (true) {
        pulse.animateTo(1f, Motion.breathHalf())
        pulse.animateTo(0.45f, Motion.breathHalf())
    }
}

/** A slow pulse on the lock while the background re-check is in flight. */
@Composable
fun VerifyingLock(verifying: Boolean) {
    // Starts fully opaque, so a lock that never verifies never dims.
    val pulse = remember { Animatable(1f) }
    // Drives the tint: 0 gives the label colour and 1 the secondary label colour.
    val brighten = animateFloatAsState(if (verifying) 1f else 0f, animationSpec = Motion.change(), label = "verifying")
    // Keyed on verifying, so a change cancels any running breath before the new branch starts.
    LaunchedEffect(verifying) {
        // Arrive instantly when motion is off.
        val off =
            coroutineContext[MotionDurationScale]?.scaleFactor == 0f
        if (!verifying || off) {
            pulse.animateTo(1f, Motion.change())
        } else {
            // Without an infinite-operation policy the breath runs directly.
            val policy = coroutineContext[InfiniteAnimationPolicy]
            if (policy == null) lockBreath(pulse)
            else policy.onInfiniteOperation { lockBreath(pulse) }
        }
    }
    // Reading the value during composition recomposes the icon on each animation frame, keeping
    // the layer and semantics in step.
    val pulseAlpha = pulse.value
    // Verifying blends fully to the secondary label colour; idle stays on the label colour.
    val tint = lerp(GaldatorColors.label, GaldatorColors.secondaryLabel, brighten.value)
    Icon(
        Icons.Filled.Lock,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
            // Only this glyph's alpha moves.
            .graphicsLayer { alpha = pulseAlpha }
            // Tagged so the lock can be found on its own inside the title row.
            .testTag("title.lock")
            .semantics(mergeDescendants = false) {
                // Copies the live alpha into the motionAlpha semantics property, so the pulse can
                // be read from the semantics tree.
                motionAlpha = pulseAlpha
            },
        tint = tint,
    )
}

// The chip shows the think-harder level over the where level, and nothing without a where level.
fun shownChipLevel(whereLevel: String?, thinkHarderLevel: String?): String? =
    if (whereLevel == null) null else if (thinkHarderLevel != null) thinkHarderLevel else whereLevel

/** The composer's edge: where its solid block starts and how tall the fade above it is. */
internal object ComposerEdge {
    /** The chip row floats above the composer's block; the block begins this far below its top. */
    val BLOCK_TOP: Dp = 44.dp

    /** The fade over the transcript above the block, the glass fade's bottom approach. */
    val FADE: Dp = ChatGlassFade.BOTTOM_APPROACH.dp
}

/** Counts the frames the composer's image strip draws, for the trace counter of the same name. */
internal object ComposerTrace {
    /**
     * Volatile makes a write from the draw pass visible to readers on other threads.
     */
    @Volatile
    var stripDrawn: Int = 0
}

/** Presents the attach sheet; the root provides it. Without one the picker opens directly. */
val localAttachPresenter = staticCompositionLocalOf<((AttachSheetRequest) -> Unit)?> { null }

/** Presents a reply's web sources in their sheet; the root provides it. */
val localSourcesPresenter = staticCompositionLocalOf<((List<GroundingSource>) -> Unit)?> { null }

/**
 * The chat: the transcript of [model]'s thread above the composer with its chips, the gates a
 * send can raise, and the image viewer. It draws the state the view model gives and calls back
 * what the root hands it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatScreen(
    model: ChatViewModel,
    title: String,
    snapshot: TrustSnapshot?,
    focusTick: Int,
    hasProvider: Boolean,
    hasPlaces: Boolean,
    hasKey: Boolean,
    onThreads: () -> Unit,
    onSettings: () -> Unit,
    onWhere: () -> Unit,
    modelLabel: String?,
    chipPlace: String?,
    locality: WhereLocality?,
    downloadFraction: Double?,
    offerDownload: Boolean,
    waitingLabel: String?,
    onModelCard: (() -> Unit)?,
    onCopyModel: () -> Unit,
    singleTurnOnly: Boolean,
    onTrust: () -> Unit,
    onRecheckTrust: () -> Unit,
    showDetails: Boolean,
    reasoningChip: String?,
    shareDraft: ShareIn.Draft?,
    onDismissDraft: () -> Unit,
    webSearchChip: WebSearchChipState,
    onWebSearchChip: () -> Unit,
    toolsSupported: Boolean,
    offerImageDownload: Boolean,
    onImageDownload: () -> Unit,
    errorRecovery: (LlmError) -> Pair<String, String>?,
    onDisableWebSearch: () -> Unit,
    groundingFallback: Boolean,
    onCopy: (String) -> Unit,
    messageId: String?,
    haptics: Boolean,
    onPickPhotos: (suspend (Int, (Int) -> Unit) -> List<ImageDecodeFrame>)?,
    onShareImage: (ChatImage) -> Unit,
    onCopyImage: (ChatImage) -> Unit,
    onSaveImage: (ChatImage) -> Unit,
    onCamera: (suspend (() -> Unit) -> ImageDecodeFrame?)?,
    onOpenUri: (suspend (List<Uri>) -> List<ImageDecodeFrame>)?,
    onDecode: (suspend (String) -> ImageDecodeFrame)?,
    onFindImageModel: () -> Unit,
    imagesRefused: Boolean,
    imageSwitch: Pair<String, () -> Unit>?,
) {
    // Each new state from the view model recomposes the screen.
    val state by model.state.collectAsState()
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val haptic = LocalHapticFeedback.current
    val density = LocalDensity.current
    val uriHandler = LocalUriHandler.current
    // Both presenters come from the root; when it provides none they are null, and the sources
    // chip is then not drawn.
    val presentSheet = localAttachPresenter.current
    val presentSources = localSourcesPresenter.current

    // The composer: its text, and the view model's tray of images, their note and pending reads.
    val input = rememberSaveable { mutableStateOf("") }
    // The field's own text state is mirrored into input by the effects below, and input is the
    // value sends read.
    val field = rememberTextFieldState()
    // Tray, note and pending count live in the view model; fire and the paste helpers write them
    // directly.
    val picked = model.draftImagesState
    val note = model.draftImageNoteState
    val pending = model.draftPendingState
    // Set when an attach or paste meets the image download offer; the alert at the end clears it.
    val downloadPrompt = remember { mutableStateOf(false) }
    // Images and start index of the open viewer; null closes it.
    val viewing = remember { mutableStateOf<Pair<List<ChatImage>, Int>?>(null) }
    // Moved to the field when focusTick rises.
    val inputFocus = remember { FocusRequester() }

    // The send gates: what a held send waits on, and the turn held at it.
    val gate = remember { ReverifyGate() }
    // Non-null while a send or retry is held; ChatGateAlert shows the matching alert and its close
    // sets it back to null.
    val sendPrep = remember { mutableStateOf<SendPrep?>(null) }
    // The turn held at a gate, sent later by sendGated when the user chooses to send anyway.
    val gatedSend = remember { mutableStateOf<GatedSend<ImageDecodeFrame.Decoded>?>(null) }
    // True when the held action is a retry of the last turn rather than a new send; onSendAnyway
    // branches on it.
    val gatedRetry = remember { mutableStateOf(false) }
    // Chooses the think-harder effort for a held retry.
    val gatedThinkHarder = remember { mutableStateOf(false) }
    val imagesRechecking = remember { mutableStateOf(false) }
    // Refreshed on a timer while streaming and passed to the transcript items.
    val chipClockMs = remember { mutableStateOf(System.currentTimeMillis()) }

    // The per-send image cap depends on whether the chat runs on the phone.
    val imageLimit = ImageCaps.perSend(locality == WhereLocality.PHONE)
    // Passed as the sheet flag to every fire call.
    val phoneImagesNever = locality == WhereLocality.PHONE
    val whereModel = modelLabel.orEmpty()
    // No trust snapshot means sends are allowed.
    val policy = snapshot?.composerPolicy ?: TrustSendPolicy.ALLOW
    // A local model that is still downloading, or not downloaded at all, holds the send.
    val arrival = if (downloadFraction != null || offerDownload) {
        Arrival(whereModel, downloadFraction, Arrival.Kind.PHONE)
    } else {
        null
    }

    // The one tray dispatcher, read afresh by a pick that lands later.
    val latestFire = remember { arrayOfNulls<(ComposerImagesMachine.Event, suspend () -> List<ImageDecodeFrame>, Int) -> Unit>(1) }
    // Rewritten on every recomposition, so the slot always holds a dispatcher with this
    // composition's scope, tray and limit; the attach sheet and any late pick call through the
    // slot instead of a stale closure.
    latestFire[0] = { event, frames, n ->
        fire(
            focusManager, onFindImageModel, onWhere, scope, model, picked, onPickPhotos, presentSheet, onCamera,
            phoneImagesNever, whereModel, imageLimit, pending, note, latestFire, event, frames, pendingN = n,
        )
    }
    // Every send goes through attemptSend, which can hold the turn in gatedSend and set sendPrep
    // instead of sending.
    val send: () -> Unit = {
        attemptSend(
            imageLimit, scope, hasProvider, arrival, policy, hasKey, model, focusManager, haptics, haptic, gate,
            picked, imagesRechecking, focusManager, onFindImageModel, onWhere, onPickPhotos, presentSheet, onCamera,
            phoneImagesNever, whereModel, pending, note, latestFire, input, gatedRetry, gatedSend, sendPrep,
        )
    }

    // The field and the composer text follow each other.
    val latestInput = rememberUpdatedState(input.value)
    // rememberUpdatedState lets the long-lived collector below always call the newest setter.
    val latestChange = rememberUpdatedState<(String) -> Unit> { input.value = it }
    // Field to input: each text change in the field is pushed into input by the collector.
    LaunchedEffect(field) { snapshotFlow { field.text.toString() }.collect(LatestChangeCollector<String>(latestInput, latestChange)) }
    // Input to field: the field is rewritten only when it differs, so the two effects do not loop
    // and typing keeps its cursor.
    LaunchedEffect(input.value) { if (field.text.toString() != input.value) field.setTextAndPlaceCursorAtEnd(input.value) }
    // The initial tick of 0 focuses nothing; runCatching absorbs the failure requestFocus raises
    // when the requester is not yet attached to a node.
    LaunchedEffect(focusTick) { if (focusTick > 0) runCatching { inputFocus.requestFocus() } }

    // A shared draft lands in the composer once; its images still decoding land when they are read.
    LaunchedEffect(shareDraft) {
        // Runs once per draft; null means nothing was shared.
        val draft = shareDraft ?: return@LaunchedEffect
        setPrompt(input, draft.text)
        // The shared images replace whatever was staged.
        picked.value = draft.images
        draft.note?.let { note.value = it }
        // Images still decoding are announced as pending and landed on the screen scope, so the
        // read keeps going after this effect restarts.
        val later = draft.later
        if (later != null) {
            model.pendingStarted(draft.pending)
            scope.launch { landDraft(draft, later, model, imageLimit) }
        }
        // Dismissing the draft is what keeps it from landing a second time.
        onDismissDraft()
    }
    // A question handed back (its turn was taken back) returns to the composer for editing.
    LaunchedEffect(state.returnedQuestion) {
        val returned = state.returnedQuestion ?: return@LaunchedEffect
        // Text and images return only into an empty composer, so a new draft is not overwritten.
        if (input.value.isBlank()) setPrompt(input, returned.text)
        if (picked.value.isEmpty()) picked.value = returned.images
        // Telling the model the question was taken lets it clear returnedQuestion.
        model.returnedQuestionTaken()
    }
    LaunchedEffect(state.needsPlace) {
        if (state.needsPlace) {
            // The request is marked shown before navigating, so it is not raised again on the next
            // state.
            model.placeRequestShown()
            onWhere()
        }
    }
    // The activity chip's clock runs while a reply streams.
    LaunchedEffect(state.isStreaming) {
        // Reads the live state on each pass, so the loop ends on the tick after streaming stops.
        while (state.isStreaming) {
            chipClockMs.value = System.currentTimeMillis()
            delay(StallChip.TICK_MS)
        }
    }

    // Transcript: follow the end while a reply streams, reserve room so the question can sit on top.
    val listState = rememberLazyListState()
    // Height of the trailing reserve spacer, written by the reserve collector.
    val placeholderPx = remember { mutableStateOf(0) }
    // Lets collectors read the newest UI state without restarting them.
    val currentState = rememberUpdatedState(state)
    // The follow logic is fed a monotonic clock in seconds, unaffected by wall-clock changes.
    val follow = remember { TranscriptFollow { SystemClock.uptimeMillis() / 1000.0 } }
    val fingerDown = remember { mutableStateOf(false) }
    val decelerating = remember { mutableStateOf(false) }
    // Tracks the finger: a drag start marks it down, a stop or cancel marks it up and flags the
    // list as possibly still flinging.
    LaunchedEffect(listState) {
        listState.interactionSource.interactions.collect {
            when (it) {
                is DragInteraction.Start -> fingerDown.value = true
                is DragInteraction.Stop, is DragInteraction.Cancel -> {
                    fingerDown.value = false
                    decelerating.value = true
                }
            }
        }
    }
    // Emits on each change of first visible item, its offset or scroll activity; the fresh Ref
    // holders are the collector's own mutable memory between emissions.
    LaunchedEffect(listState) {
        snapshotFlow { Triple(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset, listState.isScrollInProgress) }
            .collect(
                TranscriptScrollCollector(
                    listState, Ref.DoubleRef(), Ref.DoubleRef(), density, Ref.BooleanRef(), follow, currentState, Ref.IntRef(),
                    decelerating, fingerDown, placeholderPx,
                ),
            )
    }
    // Recomputes the reserve whenever any visible item's position or size, the item count or the
    // viewport end changes.
    LaunchedEffect(listState) {
        snapshotFlow {
            val layout = listState.layoutInfo
            Triple(layout.visibleItemsInfo.map { Triple(it.index, it.offset, it.size) }, layout.totalItemsCount, layout.viewportEndOffset)
        }.collect(ReservePlaceholderCollector(listState, currentState, placeholderPx))
    }
    val messages = state.messages
    val tipLength = messages.lastOrNull()?.text?.length ?: 0
    // Keyed on message count, the last message's length and streaming, so it reruns as text
    // arrives.
    LaunchedEffect(messages.size, tipLength, state.isStreaming) {
        follow.update(state.isStreaming)
        // The follow logic decides whether the view should stay pinned to the end.
        val intent = follow.intent()
        // The last row is the reserve after the error card; a list shorter than the view stops at its end.
        if (intent is TranscriptViewport.PinToEnd && follow.mayPin(intent.mode) && messages.isNotEmpty()) {
            // Index messages.size + 1 is the reserve spacer: messages come first, then the error
            // card, then the spacer.
            listState.scrollToItem(messages.size + 1)
        }
    }
    // A search hit opens its message once it is in the transcript.
    val deepLinked = remember(messageId) { mutableStateOf(false) }
    // Scrolls to the searched message once, when it appears; remember(messageId) resets the flag
    // for a new id.
    LaunchedEffect(messageId, messages.size) {
        val at = messages.indexOfFirst { it.id == messageId }
        if (at >= 0 && !deepLinked.value) {
            deepLinked.value = true
            listState.scrollToItem(at)
        }
    }

    // Composer height in pixels, measured below and used for the list's bottom padding and the
    // edge fade.
    val composerPx = remember { mutableStateOf(0) }
    // Recomputed only when the messages or the single-turn flag change.
    val freshStarts = remember(messages, singleTurnOnly) { FreshStart.indices(messages.map { it.role }, singleTurnOnly) }
    // Builds the per-row content once per recomposition; the list rows call it by index.
    val itemContent = ChatScreenItemContent(
        messages, freshStarts, showDetails, messages.indexOfLast { it.role == "user" }, state, hasProvider, arrival,
        policy, hasKey, model, gate, onCopy, onCopyImage, onSaveImage, onShareImage, haptics, gatedThinkHarder,
        gatedRetry, sendPrep, viewing, chipClockMs, webSearchChip,
    )

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).testTag("chat.screen")) {
        ChatTitleBar(title, snapshot, onThreads, onSettings, onTrust)
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The bottom padding equals the composer's height, so the last rows can scroll clear
            // of the composer that overlays the list.
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize().testTag("chat.transcript"),
                contentPadding = PaddingValues(
                    start = 16.dp, end = 16.dp, top = TITLE_GROUND_BELOW_BUTTONS,
                    bottom = with(density) { composerPx.value.toDp() },
                ),
            ) {
                // Rows are keyed by message id, so inserts and removals keep each row's scroll
                // position and state.
                items(
                    messages.size,
                    key = ChatScreenItemsIndexedKey({ _, m -> MessageIdKey(m as ChatMessage) }, messages),
                    contentType = ChatScreenItemsIndexedContentType(messages),
                ) { index -> itemContent(this, index) }
                item(key = "chat.error") {
                    // Draws nothing while streaming or without an error; its retry goes through
                    // attemptRetry, which can hold the retry at a gate.
                    ChatErrorCard(state, errorRecovery, groundingFallback, onCopy, onDisableWebSearch, uriHandler::openUri) {
                        attemptRetry(hasProvider, arrival, policy, hasKey, model, gate, gatedThinkHarder, gatedRetry, sendPrep)
                    }
                }
                // The spacer's height is the reserve that lets the question sit at the top while
                // its answer is short.
                item(key = "chat.reserve") { Spacer(Modifier.height(with(density) { placeholderPx.value.toDp() })) }
            }
            // Drawn after the list and before the composer, so it covers the transcript but sits
            // under the controls.
            BottomEdge(composerPx.value, Modifier.align(Alignment.BottomCenter).fillMaxWidth())
            // The measured height feeds both the list's padding and BottomEdge.
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().onSizeChanged { composerPx.value = it.height }) {
                // The chip row takes exactly BLOCK_TOP and has no background, so the fade shows
                // through behind the chips.
                Row(
                    Modifier.fillMaxWidth().height(ComposerEdge.BLOCK_TOP).horizontalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // reasoningChip is passed as the where level, so no reasoning label shows
                    // until one exists, and a think-harder level replaces it.
                    WhereChip(
                        modelLabel, chipPlace, locality, shownChipLevel(reasoningChip, state.thinkHarderLevel),
                        downloadFraction, waitingLabel, offerDownload, onWhere, onModelCard, onCopyModel,
                    )
                    // A chip whose mode is NONE is not drawn.
                    snapshot?.chip?.takeIf { it.mode != TrustChipMode.NONE }?.let { LockChip(it, onTrust, onRecheckTrust) }
                    // Hidden when tools are unsupported or search is disabled; ON gets the tint
                    // colour and the longer label.
                    if (toolsSupported && webSearchChip != WebSearchChipState.DISABLED) {
                        ChipCapsule(
                            if (webSearchChip == WebSearchChipState.ON) "web search on" else "web search",
                            "chat.webSearchChip", onWebSearchChip,
                            tint = if (webSearchChip == WebSearchChipState.ON) GaldatorColors.tint else GaldatorColors.secondaryLabel,
                        )
                    }
                    // The live sources win; with none, the last assistant reply's sources are
                    // used.
                    val sources = state.sources.ifEmpty { messages.lastOrNull { it.role == "assistant" }?.sources.orEmpty() }
                    if (sources.isNotEmpty() && presentSources != null) {
                        Box(Modifier.clickable { presentSources(sources) }) { sourcesChipContent(sources) }
                    }
                }
                // The solid block behind the controls starts here, just below the chip row.
                Column(
                    Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background)
                        .padding(start = 12.dp, end = 12.dp, bottom = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The left-out notice comes before the tray note, and either line may be
                    // absent.
                    for (line in listOfNotNull(state.imagesLeftOut, note.value)) {
                        Text(line, Modifier.padding(horizontal = 8.dp).testTag("chat.imageNote"), color = GaldatorColors.secondaryLabel, style = MaterialTheme.typography.bodySmall)
                    }
                    // The tray stays visible while reads are pending, even before any image has
                    // landed.
                    if (picked.value.isNotEmpty() || pending.value > 0) {
                        // A remove button sends REMOVE_ONE with its index, which reaches the
                        // REMOVE effect in fire.
                        ComposerTray(picked.value, pending.value) { i ->
                            fire(
                                focusManager, onFindImageModel, onWhere, scope, model, picked, onPickPhotos, presentSheet,
                                onCamera, phoneImagesNever, whereModel, imageLimit, pending, note, latestFire,
                                ComposerImagesMachine.Event.REMOVE_ONE, removeIndex = i,
                            )
                        }
                    }
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(GaldatorColors.secondaryBackground)
                            .padding(6.dp),
                        verticalAlignment = Alignment.Bottom,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // With no picker there is no attach button at all.
                        if (onPickPhotos != null) {
                            CircleButton(Icons.Filled.Add, ImageCopy.ATTACH, {
                                openAttach(
                                    onPickPhotos, offerImageDownload, downloadPrompt, model, focusManager, onFindImageModel, onWhere,
                                    scope, picked, presentSheet, onCamera, phoneImagesNever, whereModel, imageLimit, pending, note,
                                    latestFire,
                                )
                            }, Modifier.testTag("chat.attach"))
                        }
                        val style = MaterialTheme.typography.bodyLarge.copy(color = GaldatorColors.label)
                        BasicTextField(
                            state = field,
                            modifier = Modifier.weight(1f).padding(horizontal = 6.dp, vertical = 8.dp).focusRequester(inputFocus)
                                .testTag("chat.input")
                                .contentReceiver { content ->
                                    val clip = content.clipEntry.clipData
                                    // Gathers the clip's MIME types and item Uris for
                                    // ComposerPaste to find image Uris.
                                    val texts = (0 until clip.description.mimeTypeCount).map { clip.description.getMimeType(it) }
                                    // Only the Uri is filled in for each item; the second field is
                                    // left null.
                                    val items = (0 until clip.itemCount).map { ComposerPaste.Item(clip.getItemAt(it).uri?.toString(), null) }
                                    // The first text item that starts with data:image/ is taken as
                                    // a pasted image data URL.
                                    val dataUrl = (0 until clip.itemCount).firstNotNullOfOrNull { i ->
                                        clip.getItemAt(i).text?.toString()?.trim()?.takeIf { it.startsWith("data:image/") }
                                    }
                                    when {
                                        // Returning null claims the paste so the field inserts
                                        // nothing; this first check uses the full limit, and
                                        // pasted checks again against the room left.
                                        ComposerPaste.imageUris(texts, items, imageLimit).isNotEmpty() -> {
                                            pasted(
                                                onOpenUri, imageLimit, offerImageDownload, onDecode, model, picked, pending, downloadPrompt,
                                                note, focusManager, onFindImageModel, onWhere, scope, onPickPhotos, presentSheet, onCamera,
                                                phoneImagesNever, whereModel, latestFire, texts, items, dataUrl,
                                            )
                                            null
                                        }
                                        // A data URL with no image Uris is decoded on its own.
                                        dataUrl != null -> {
                                            pastedDataUrl(
                                                onDecode, offerImageDownload, model, downloadPrompt, imageLimit, picked, pending, note,
                                                focusManager, onFindImageModel, onWhere, scope, onPickPhotos, presentSheet, onCamera,
                                                phoneImagesNever, whereModel, latestFire, dataUrl,
                                            )
                                            null
                                        }
                                        else -> content
                                    }
                                },
                            textStyle = style,
                            cursorBrush = SolidColor(GaldatorColors.tint),
                            lineLimits = TextFieldLineLimits.MultiLine(1, 6),
                            decorator = PlaceholderDecorator(field, if (hasPlaces) "message" else "add a place to chat", style),
                        )
                        // While streaming, the stop button takes the send button's place.
                        if (state.isStreaming) {
                            CircleButton(Icons.Filled.Stop, "stop", model::stop, Modifier.testTag("chat.stop"))
                        } else {
                            CircleButton(
                                Icons.Filled.ArrowUpward, "send", send, Modifier.testTag("chat.send"),
                                iconTint = GaldatorColors.background, glassTint = GaldatorColors.tint,
                            )
                        }
                    }
                }
            }
        }
    }

    // Nothing is drawn unless sendPrep holds a reason.
    ChatGateAlert(
        sendPrep, arrival, snapshot, onWhere,
        onReverify = { prep ->
            val captured = model.reverifyCapture()
            val ticket = gate.tapped()
            onRecheckTrust()
            scope.launch {
                // The capture and ticket are taken before the re-check starts, so reverifyThenSend
                // can check they still match once the re-check finishes; BLOCKED_E2EE marks the
                // hard case.
                reverifyThenSend(
                    gate, model, prep == SendPrep.BLOCKED_E2EE, captured, ticket, gatedRetry, sendPrep, gatedThinkHarder,
                    imageLimit, scope, hasProvider, arrival, policy, hasKey, focusManager, haptics, haptic, picked,
                    imagesRechecking, focusManager, onFindImageModel, onWhere, onPickPhotos, presentSheet, onCamera,
                    phoneImagesNever, whereModel, pending, note, latestFire, input, gatedSend,
                )
            }
        },
        onSendAnyway = { encrypted, unconfirmed ->
            if (unconfirmed) model.confirmStillChecking()
            if (gatedRetry.value) {
                // A held retry is replayed accepting the weaker protection, with the effort chosen
                // when it was held.
                model.retryLastTurn(
                    acceptedDegrade = true,
                    effort = if (gatedThinkHarder.value) ReasoningEffort.THINK_HARDER else ReasoningEffort.CHAT_DEFAULT,
                )
            } else {
                // Choosing to send unencrypted forces the relay; an encrypted choice does not.
                sendGated(model, focusManager, gatedSend, input, picked, note, forceRelay = !encrypted)
            }
        },
        onDontSend = {
            gatedSend.value = null
            gatedRetry.value = false
        },
    )
    // Dismissing this alert answers false; only the sealed-unconfirmed or send-anyway choices
    // answer true.
    if (state.hardwareConfirmRequested) {
        val ask = E2EEAsk.make(false, state.pendingAskKind, false, false, false, "")
        IosAlert(
            ask.title, ask.message, { model.answerStillChecking(false) },
            actions = ask.choices.map { choice ->
                choice.label to { model.answerStillChecking(choice is E2EESendChoice.SendSealedUnconfirmed || choice is E2EESendChoice.SendAnyway) }
            },
            destructive = ask.choices.filter { it.isDestructive }.map { it.label }.toSet(),
        )
    }
    // Every action calls done first, so the refusal is marked shown before any navigation.
    if (state.imageRefusal != null) {
        val done: () -> Unit = { model.imageRefusalShown() }
        IosAlert(
            CantSeeRoute.permanent(whereModel.ifEmpty { "this model" }), "", done,
            actions = listOfNotNull(
                imageSwitch?.let { (label, use) -> CantSeeRoute.useSmaller(label) to { done(); use() } },
                "choose a model" to { done(); onFindImageModel() },
                "ok" to done,
            ),
        )
    }
    // Both choices and dismissal clear the flag; only the download choice starts the download.
    if (downloadPrompt.value) {
        IosAlert(
            ImageCopy.OFFER_DOWNLOAD_TITLE, ImageCopy.OFFER_DOWNLOAD_BODY, { downloadPrompt.value = false },
            actions = listOf(
                ImageCopy.OFFER_DOWNLOAD to {
                    downloadPrompt.value = false
                    onImageDownload()
                },
                ImageCopy.OFFER_NOT_NOW to { downloadPrompt.value = false },
            ),
        )
    }
    // Opens at the chosen index; closing sets viewing back to null.
    viewing.value?.let { (images, start) ->
        ImageViewer(images, start, model::imageBytesFor, onShareImage, { viewing.value = null }, onCopyImage, onSaveImage, haptics)
    }
}

/** The chat's bar: the chats list, the title with its lock, and settings. */
@Composable
private fun ChatTitleBar(title: String, snapshot: TrustSnapshot?, onThreads: () -> Unit, onSettings: () -> Unit, onTrust: () -> Unit) {
    // Status-bar padding keeps the bar clear of the system bar.
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircleButton(Icons.Filled.Menu, "chats", onThreads, Modifier.testTag("chat.threads"))
        // The middle row takes all space left between the two buttons and centres the title and
        // lock in it.
        Row(
            Modifier.weight(1f).padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // fill = false lets the title shrink and ellipsize without pushing the lock out of the
            // row.
            Text(
                title, Modifier.weight(1f, fill = false).testTag("chat.title"), color = GaldatorColors.label,
                style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            val mode = snapshot?.chip?.mode
            // The lock shows only when verified or verifying, and pulses only while verifying.
            if (mode == TrustChipMode.VERIFIED || mode == TrustChipMode.VERIFYING) {
                Box(Modifier.clickable(onClick = onTrust)) { VerifyingLock(mode == TrustChipMode.VERIFYING) }
            }
        }
        CircleButton(Icons.Filled.Settings, "settings", onSettings, Modifier.testTag("chat.settings"))
    }
}

/** A capsule in the composer's chip row. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ChipCapsule(
    text: String,
    tag: String,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    tint: Color = GaldatorColors.secondaryLabel,
    leading: (@Composable () -> Unit)? = null,
) {
    // Long press is wired only when onLongClick is given.
    Row(
        Modifier.clip(CircleShape).background(GaldatorColors.fill)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick).testTag(tag)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        leading?.invoke()
        Text(text, color = tint, style = MaterialTheme.typography.labelLarge, maxLines = 1)
    }
}

/** The model chip: where the chat runs, its reasoning level and the local model's download. */
@Composable
private fun WhereChip(
    modelLabel: String?,
    chipPlace: String?,
    locality: WhereLocality?,
    level: String?,
    downloadFraction: Double?,
    waitingLabel: String?,
    offerDownload: Boolean,
    onWhere: () -> Unit,
    onModelCard: (() -> Unit)?,
    onCopyModel: () -> Unit,
) {
    // Controls the long-press menu; it can open only when a model card callback exists.
    val menu = remember { mutableStateOf(false) }
    // Empty parts are dropped before joining; a waiting label wins over the percent. Example: no
    // model, place or level, and a fraction of 0.425 gives "choose where · 42%", since toInt
    // truncates 42.5.
    val words = listOfNotNull(
        modelLabel ?: "choose where",
        chipPlace,
        level,
        waitingLabel ?: downloadFraction?.let { "${(it * 100).toInt()}%" },
    ).joinToString(" · ")
    Box {
        // A tap always opens where; a long press opens the menu only when onModelCard is given.
        ChipCapsule(
            words, "chat.whereChip", onWhere,
            onLongClick = onModelCard?.let { { menu.value = true } },
            tint = GaldatorColors.label,
            leading = {
                locality?.let { LocalityGlyph(locality = it, tint = GaldatorColors.label, size = 16.dp) }
                if (offerDownload) DownloadGlyph(GaldatorColors.tint, 14.dp)
            },
        )
        // The menu closes itself through the callback that clears menu.
        if (onModelCard != null) ChipMenu(menu.value, { menu.value = false }, onModelCard, onCopyModel)
    }
}

/** The lock chip: the trust caption in its tone; a tap opens the trust page, a long press re-checks. */
@Composable
private fun LockChip(chip: TrustChipModel, onTrust: () -> Unit, onRecheck: () -> Unit) {
    // Checked in order: the on-device and self-hosted modes win over any tone, and the verifying
    // tone gets the pulsing lock.
    val glyph: @Composable () -> Unit = when {
        chip.mode == TrustChipMode.ON_DEVICE -> ComposableSingletonsChatScreen.onDeviceGlyph
        chip.mode == TrustChipMode.SELF_HOSTED -> ComposableSingletonsChatScreen.selfHostedGlyph
        chip.tone == TrustTone.FAILED -> ComposableSingletonsChatScreen.failedLock
        chip.tone == TrustTone.ADVISORY -> ComposableSingletonsChatScreen.advisoryLock
        chip.tone == TrustTone.VERIFYING -> { { VerifyingLock(true) } }
        else -> ComposableSingletonsChatScreen.lockedGlyph
    }
    // Tap opens the trust page, long press re-checks, and the text colour follows the tone.
    ChipCapsule(chip.label, "chat.lockChip", onTrust, onRecheck, color(chip.tone), glyph)
}

/** The images staged for the next message, each with its remove button, then the reads in flight. */
@Composable
private fun ComposerTray(images: List<ImageDecodeFrame.Decoded>, pending: Int, onRemove: (Int) -> Unit) {
    // Keyed on Unit, so it runs once when the tray enters composition and disposes its result when
    // the tray leaves.
    DisposableEffect(Unit) { StripDrawnDisposable() }
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).testTag("chat.tray")
            .drawWithContent {
                // The count goes up on every draw pass of the strip and is reported after the
                // content is drawn.
                drawContent()
                ComposerTrace.stripDrawn++
                NavTrace.count("composer.strip", ComposerTrace.stripDrawn.toLong())
            },
    ) {
        // Each thumbnail is decoded once per image; a failed decode leaves the cell as the plain
        // fill.
        images.forEachIndexed { i, image ->
            val thumb = remember(image) { BitmapFactory.decodeByteArray(image.thumbnail, 0, image.thumbnail.size)?.asImageBitmap() }
            Box(Modifier.padding(end = ComposerSpacing.THUMB_GAP).size(64.dp).clip(RoundedCornerShape(12.dp)).background(GaldatorColors.fill)) {
                if (thumb != null) Image(thumb, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                // The remove button passes its own index, so the removal reaches the image that
                // was tapped.
                Box(
                    Modifier.align(Alignment.TopEnd).padding(4.dp).size(20.dp).clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.55f)).clickable { onRemove(i) }
                        .semantics { contentDescription = "remove image" },
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.Close, null, Modifier.size(12.dp), tint = Color.White) }
            }
        }
        // One spinner cell per read still in flight, after the landed images.
        repeat(pending) {
            Box(
                Modifier.padding(end = ComposerSpacing.THUMB_GAP).size(64.dp).clip(RoundedCornerShape(12.dp)).background(GaldatorColors.fill),
                contentAlignment = Alignment.Center,
            ) { SpokeSpinner(GaldatorColors.secondaryLabel, Modifier.size(18.dp)) }
        }
    }
}

/** The card under the transcript for the last turn's failure: what failed, and what can be done. */
@Composable
private fun ChatErrorCard(
    state: ChatUiState,
    errorRecovery: (LlmError) -> Pair<String, String>?,
    groundingFallback: Boolean,
    onCopy: (String) -> Unit,
    onDisableWebSearch: () -> Unit,
    openUri: (String) -> Unit,
    onRetry: () -> Unit,
) {
    val error = state.lastError
    val plain = state.error
    // Hidden during a stream and when neither a structured nor a plain error is set.
    if (state.isStreaming || (error == null && plain == null)) return
    Column(
        Modifier.fillMaxWidth().padding(bottom = 20.dp).clip(RoundedCornerShape(14.dp))
            .background(GaldatorColors.secondaryBackground).padding(14.dp).testTag("chat.errorCard"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A structured error wins over a plain message when both are set.
        if (error != null) {
            Text(ErrorCardText.sourceLabel(error), color = GaldatorColors.red, style = MaterialTheme.typography.labelLarge)
            Text(error.userMessage, color = GaldatorColors.label, style = MaterialTheme.typography.bodyMedium)
            // The console link appears only when both the recovery callback and consoleAction
            // yield a hint and address.
            ErrorCardText.consoleAction(error, errorRecovery(error))?.let { (hint, url) ->
                Text(
                    hint, Modifier.clickable { openUri(url) }.testTag("chat.errorCard.console"),
                    color = GaldatorColors.tint, style = MaterialTheme.typography.bodyMedium,
                )
            }
        } else if (plain != null) {
            Text(plain, color = GaldatorColors.label, style = MaterialTheme.typography.bodyMedium)
        }
        // Retry is always offered; copy details only for a structured error.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PillButton("retry", onRetry, Modifier.testTag("chat.errorCard.retry"))
            if (error != null) PillButton("copy details", { onCopy(ErrorCardText.debugText(error)) })
        }
        // Offered only when grounding fallback is on and the failure came from the web search
        // grounding source.
        if (groundingFallback && error?.source is LlmError.Source.BraveGrounding) {
            PillButton("disable web search and retry", onDisableWebSearch, Modifier.testTag("chat.errorCard.disableSearch"))
        }
    }
}

/**
 * The alert for a send held at a gate: no place, no key, a model still arriving, or the
 * end-to-end encryption ask with the trust snapshot's choices.
 */
@Composable
private fun ChatGateAlert(
    sendPrep: MutableState<SendPrep?>,
    arrival: Arrival?,
    snapshot: TrustSnapshot?,
    onWhere: () -> Unit,
    onReverify: (SendPrep) -> Unit,
    onSendAnyway: (encrypted: Boolean, unconfirmed: Boolean) -> Unit,
    onDontSend: () -> Unit,
) {
    // With nothing held the alert is not drawn.
    val prep = sendPrep(sendPrep) ?: return
    // Closing clears the held reason, which removes the alert on the next recomposition.
    val close = { sendPrep.value = null }
    when (prep) {
        // No place and no key share one alert; the key case gets its own title and body, and both
        // lead to where.
        SendPrep.BLOCKED_NO_PROVIDER, SendPrep.BLOCKED_NO_KEY -> IosAlert(
            if (prep == SendPrep.BLOCKED_NO_KEY) "this place needs its key" else "choose where this chat runs",
            if (prep == SendPrep.BLOCKED_NO_KEY) "add the key in where, then send again." else "pick a model in where, then send again.",
            close,
            actions = listOf("where" to { close(); onWhere() }, "cancel" to close),
        )
        // Name and message come from the arrival; without one both are empty.
        SendPrep.BLOCKED_DOWNLOADING -> IosAlert(arrival?.name.orEmpty(), arrival?.alertMessage.orEmpty(), close, actions = listOf("ok" to close))
        SendPrep.CONFIRM_E2EE, SendPrep.BLOCKED_E2EE -> {
            val hard = prep == SendPrep.BLOCKED_E2EE
            // The snapshot's choices are used when it has any; otherwise the defaults for the hard
            // or soft case.
            val choices = snapshot?.sendChoices?.takeIf { it.isNotEmpty() } ?: E2EESendChoice.choices(hard, false)
            IosAlert(
                snapshot?.alertTitle ?: "end-to-end encryption unavailable",
                snapshot?.alertMessage ?: E2EESendChoice.message(hard, false, snapshot?.e2eeDegradedReason),
                close,
                actions = choices.map { choice ->
                    choice.label to {
                        // Closing runs before the action, so a reason the action sets is not
                        // cleared afterwards.
                        close()
                        when (choice) {
                            // Re-verification passes the reason, so the hard case is carried into
                            // the re-check.
                            E2EESendChoice.RetryVerification -> onReverify(prep)
                            is E2EESendChoice.SendAnyway -> onSendAnyway(choice.stillEncrypted, false)
                            E2EESendChoice.SendSealedUnconfirmed -> onSendAnyway(true, true)
                            // Wait only closes the alert and keeps the held send as it is.
                            E2EESendChoice.Wait -> Unit
                            // Don't send drops the held turn and the retry flag.
                            E2EESendChoice.DontSend -> onDontSend()
                        }
                    }
                },
                destructive = choices.filter { it.isDestructive }.map { it.label }.toSet(),
            )
        }
        // attemptSend never holds a send for these.
        SendPrep.BLOCKED_EMPTY_PROMPT, SendPrep.READY -> Unit
    }
}
