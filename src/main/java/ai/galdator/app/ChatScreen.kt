package ai.galdator.app

import ai.galdator.app.imaging.ComposerImages
import ai.galdator.app.imaging.ComposerImagesMachine
import ai.galdator.app.imaging.ComposerPaste
import ai.galdator.app.imaging.ImageDecodeFrame
import ai.galdator.app.imaging.SheetFocus
import ai.galdator.chat.SendPrep
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun sendPrep(state: MutableState<SendPrep>): SendPrep = state.value

/**
 * Apply a tap or paste event to the composer image machine and run what it emits.
 */
private fun fire(
    manager: FocusManager,
    openWhere: () -> Unit,
    openWherePlain: (() -> Unit)?,
    scope: CoroutineScope,
    model: ChatViewModel,
    images: MutableState<List<ImageDecodeFrame.Decoded>>,
    pickImages: (suspend (Int, (Int) -> Unit) -> List<ImageDecodeFrame>)?,
    presentSheet: (AttachSheetRequest) -> Unit,
    camera: suspend (() -> Unit) -> ImageDecodeFrame,
    sheetFlag: Boolean,
    sheetText: String,
    imageLimit: Int,
    pending: MutableState<Int>,
    alert: MutableState<String?>,
    fireHolder: Array<(ComposerImagesMachine.Event, suspend () -> List<ImageDecodeFrame>, Int) -> Unit>,
    event: ComposerImagesMachine.Event,
    frames: suspend () -> List<ImageDecodeFrame> = { emptyList() },
    removeIndex: Int = -1,
    directFrames: List<ImageDecodeFrame.Decoded>? = null,
    pendingN: Int = 0,
) {
    // The next state is computed from the tray as it is now, before any effect below changes it.
    val result = ComposerImagesMachine.next(imagesState(images), event)
    // Any effect that opens the sheet drops the keyboard first.
    if (result.effects.any { SheetFocus.dropsKeyboard(it) }) manager.clearFocus()
    // Effects run in the order the machine returns them.
    result.effects.forEach { effect ->
        when (effect) {
            ComposerImagesMachine.Effect.OPEN_ATTACH_SHEET ->
                presentAttachSheet(
                    pickImages, presentSheet, manager, camera, sheetFlag, sheetText, imageLimit,
                    images, pending, scope, alert, model, fireHolder, cantSee = false
                )
            ComposerImagesMachine.Effect.OPEN_ATTACH_SHEET_CANT_SEE ->
                presentAttachSheet(
                    pickImages, presentSheet, manager, camera, sheetFlag, sheetText, imageLimit,
                    images, pending, scope, alert, model, fireHolder, cantSee = true
                )
            ComposerImagesMachine.Effect.OPEN_WHERE -> {
                // A stale alert is cleared before the location screen opens.
                alert.value = null
                openWhere()
            }
            ComposerImagesMachine.Effect.OPEN_WHERE_PLAIN ->
                openWherePlain?.invoke()
            // Decoded frames land at once; otherwise reading runs in scope and land gets pendingN,
            // which is 0 unless a paste passed a count.
            ComposerImagesMachine.Effect.ATTACH -> if (directFrames != null) {
                // Frames that are already decoded replace the tray directly.
                images.value = directFrames
            } else scope.launch { land(model, imageLimit, pendingN, frames) }
            ComposerImagesMachine.Effect.REMOVE -> {
                // The default removeIndex of -1 matches no index, so REMOVE without an index
                // leaves the tray as it is.
                images.value = images.value.filterIndexed { i, _ -> i != removeIndex }
                alert.value = null
            }
            ComposerImagesMachine.Effect.REMOVE_ALL -> {
                images.value = emptyList()
                alert.value = null
            }
            ComposerImagesMachine.Effect.SHOW_REFUSED_ALERT -> model.refuseImages()
            // These effects need no action from the composer tray.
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
    presentSheet: (AttachSheetRequest) -> Unit,
    camera: suspend (() -> Unit) -> ImageDecodeFrame,
    sheetFlag: Boolean,
    sheetText: String,
    imageLimit: Int,
    pending: MutableState<Int>,
    alert: MutableState<String?>,
    fireHolder: Array<(ComposerImagesMachine.Event, suspend () -> List<ImageDecodeFrame>, Int) -> Unit>,
) {
    // With no picker the tap does nothing, not even the prompt.
    if (pickImages == null) return
    // Showing the prompt returns before any event reaches the machine, so its state stays as it
    // was.
    if (showsPrompt) {
        prompt.value = true
        return
    }
    fire(
        manager, openWhere, openWherePlain, scope, model, images, pickImages, presentSheet, camera,
        sheetFlag, sheetText, imageLimit, pending, alert, fireHolder,
        if (cantSeeNow(model)) ComposerImagesMachine.Event.TAP_PLUS_BLIND else ComposerImagesMachine.Event.TAP_PLUS_SEES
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
    presentSheet: (AttachSheetRequest) -> Unit,
    camera: suspend (() -> Unit) -> ImageDecodeFrame,
    sheetFlag: Boolean,
    sheetText: String,
    fireHolder: Array<(ComposerImagesMachine.Event, suspend () -> List<ImageDecodeFrame>, Int) -> Unit>,
    texts: List<String>,
    items: List<ComposerPaste.Item>,
    dataUrl: String?,
) {
    if (readUris == null) return
    // Room counts pending reads as well as tray images, so reads still in flight are not
    // overfilled.
    val room = ComposerImages.room(imageLimit, images.value.size, pending.value)
    val uris = ComposerPaste.imageUris(texts, items, room)
    // A paste with no image Uris returns before the prompt check, so a text-only paste never
    // raises the prompt.
    if (uris.isEmpty()) return
    if (showsPrompt) {
        prompt.value = true
        return
    }
    // The prompt check comes first, so a paste while the prompt is due raises the prompt and not
    // the block alert.
    val blocked = attachBlocked(imageLimit, images, pending)
    if (blocked != null) {
        alert.value = blocked
        return
    }
    // The data URL is read too only when it still fits beside the Uris.
    val urlRead = if (readUrl != null && dataUrl != null && uris.size <= room) readUrl else null
    // Two Uris plus a data URL that fits give a pendingN of 3; with no data URL it is 2.
    val pendingN = uris.size + if (urlRead == null) 0 else 1
    // The pending count is raised before the read starts, and the same count goes to fire as
    // pendingN, so ATTACH hands land the number that was started here.
    model.pendingStarted(pendingN)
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
    presentSheet: (AttachSheetRequest) -> Unit,
    camera: suspend (() -> Unit) -> ImageDecodeFrame,
    sheetFlag: Boolean,
    sheetText: String,
    fireHolder: Array<(ComposerImagesMachine.Event, suspend () -> List<ImageDecodeFrame>, Int) -> Unit>,
    url: String,
) {
    if (readUrl == null) return
    if (showsPrompt) {
        prompt.value = true
        return
    }
    val blocked = attachBlocked(imageLimit, images, pending)
    if (blocked != null) {
        alert.value = blocked
        return
    }
    // One pending slot matches the single frame read below and the pendingN of 1.
    model.pendingStarted(1)
    fire(
        manager, openWhere, openWherePlain, scope, model, images, pickImages, presentSheet, camera,
        sheetFlag, sheetText, imageLimit, pending, alert, fireHolder, ComposerImagesMachine.Event.PASTE,
        frames = { listOf(readUrl(url)) },
        pendingN = 1
    )
}
