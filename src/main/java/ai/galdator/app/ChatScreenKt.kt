package ai.galdator.app

import ai.galdator.app.imaging.CantSeeRoute
import ai.galdator.app.imaging.ComposerImages
import ai.galdator.app.imaging.ComposerImagesMachine
import ai.galdator.app.imaging.ImageCopy
import ai.galdator.app.imaging.ImageDecodeFrame
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun chatScreenInput(state: MutableState<String>): String {
    return state.value
}

private fun chatScreenPicked(state: MutableState<List<ImageDecodeFrame.Decoded>>): List<ImageDecodeFrame.Decoded> {
    return state.value
}

private fun chatScreenAttachError(state: MutableState<String>): String {
    return state.value
}

private fun chatScreenPending(state: MutableState<Int>): Int {
    return state.value
}

private fun chatScreenViewer(state: MutableState<Pair<List<ChatImage>, Int>>): Pair<List<ChatImage>, Int> {
    return state.value;
}

private fun chatScreenAttachBlocked(limit: Int, picked: MutableState<List<ImageDecodeFrame.Decoded>>, pending: MutableState<Int>): String? {
    // Pending batches count toward the cap, so with limit 4, three picked images and one batch
    // still loading already block the attach.
    return if (chatScreenPicked(picked).size + chatScreenPending(pending) >= limit) {
        ImageCopy.upTo(limit)
    } else null
}

// Re-decides at the moment of the tap whether the active model cannot see images.
private fun chatScreenCantSeeNow(model: ChatViewModel): Boolean = !(model.imagesAllowed())

// Awaits one picked or captured batch and hands it to the model under its
// pending id. A take that throws drops its pending id before rethrowing.
internal suspend fun chatScreenLand(
    model: ChatViewModel,
    token: Int,
    pendingId: Int,
    take: suspend () -> List<ImageDecodeFrame>,
    describe: (List<ImageDecodeFrame>) -> String = ::chatScreenLandLambda25,
) {
    try {
        val list = take()
        model.pendingLanded(pendingId, list, token, describe(list));
    } catch (e: Throwable) {
        model.pendingDropped(pendingId)
        // Rethrowing keeps cancellation and failures visible to the caller once the pending id is
        // gone.
        throw e;
    };
}

private fun chatScreenFlag(state: MutableState<Boolean>) = state.value
private fun setChatScreenFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Only landed images decide the state; pending batches leave it EMPTY.
 */
private fun chatScreenImagesState(state: MutableState<List<ImageDecodeFrame.Decoded>>): ComposerImagesMachine.State = if (chatScreenPicked(state).isEmpty()) ComposerImagesMachine.State.EMPTY else ComposerImagesMachine.State.ATTACHED

// The caps gate shared by the picker and the camera: a blocked attach shows
// its error; otherwise the take runs and its batch is fired as a PICKED event,
// or its pending id is dropped when nothing is listening.
private fun chatScreenPickThen(scope: CoroutineScope, limit: Int, picked: MutableState<List<ImageDecodeFrame.Decoded>>, pending: MutableState<Int>, error: MutableState<String>, model: ChatViewModel, latestFire: Array<((ComposerImagesMachine.Event, suspend () -> List<ImageDecodeFrame>, Int) -> Unit)?>, take: suspend ((Int) -> Unit) -> List<ImageDecodeFrame>) {
    val blocked = chatScreenAttachBlocked(limit, picked, pending)
    if (blocked != null) {
        chatScreenLambda17(error, blocked);
        return;
    };
    scope.launch {
        // If the take throws before the stamp callback runs, id is still 0 and pendingDropped(0)
        // is called.
        var id = 0
        val list = try {
            take { stamp ->
                id = stamp
                model.pendingStarted(stamp)
            }
        } catch (e: Throwable) {
            model.pendingDropped(id)
            // Rethrown after cleanup, so no PICKED event fires for a failed take.
            throw e
        }
        // The listener is read after the take finishes, so the batch goes to whichever handler is
        // current when it lands, not the one from the tap.
        val fire = latestFire[0]
        if (fire != null) {
            // The landed list is wrapped so the handler's suspend take returns it without picking
            // again.
            fire.invoke(ComposerImagesMachine.Event.PICKED, { list }, id)
        } else {
            // Without a listener the pending id is released, so the pending count does not stay
            // raised.
            model.pendingDropped(id)
        }
    }
}

// One shared attach action; the room left under the cap is read when the pick runs.
private fun chatScreenAttach(pick: (suspend (Int, (Int) -> Unit) -> List<ImageDecodeFrame>)?, limit: Int, picked: MutableState<List<ImageDecodeFrame.Decoded>>, pending: MutableState<Int>, scope: CoroutineScope, error: MutableState<String>, model: ChatViewModel, latestFire: Array<((ComposerImagesMachine.Event, suspend () -> List<ImageDecodeFrame>, Int) -> Unit)?>) {
    if (pick == null) return
    chatScreenPickThen(scope, limit, picked, pending, error, model, latestFire) { pickStamped -> pick(ComposerImages.room(limit, chatScreenPicked(picked).size, chatScreenPending(pending)), pickStamped) }
}

// Takes one photo through the same gate as the picker; a missing frame
// yields an empty batch.
private fun chatScreenCapture(capture: (suspend (() -> Unit) -> ImageDecodeFrame)?, scope: CoroutineScope, limit: Int, picked: MutableState<List<ImageDecodeFrame.Decoded>>, pending: MutableState<Int>, error: MutableState<String>, model: ChatViewModel, latestFire: Array<((ComposerImagesMachine.Event, suspend () -> List<ImageDecodeFrame>, Int) -> Unit)?>) {
    if (capture == null) return
    // Capture always reports pending id 1 to the stamp callback.
    chatScreenPickThen(scope, limit, picked, pending, error, model, latestFire) { captureStamped -> listOfNotNull(capture { captureStamped(1) }) }
}

// The attach sheet for every caller of the one attach action. Without a
// presenter it degrades to the direct picker; the capture row depends on
// whether a capture provider exists, and the route line is only filled in
// when asked for.
private fun chatScreenPresentAttachSheet(
    pick: (suspend (Int, (Int) -> Unit) -> List<ImageDecodeFrame>)?,
    show: ((AttachSheetRequest) -> Unit)?,
    manager: FocusManager,
    capture: (suspend (() -> Unit) -> ImageDecodeFrame)?,
    permanent: Boolean,
    text: String,
    limit: Int,
    picked: MutableState<List<ImageDecodeFrame.Decoded>>,
    pending: MutableState<Int>,
    scope: CoroutineScope,
    error: MutableState<String>,
    model: ChatViewModel,
    latestFire: Array<((ComposerImagesMachine.Event, suspend () -> List<ImageDecodeFrame>, Int) -> Unit)?>,
    withRoute: Boolean
) {
    if (pick == null) return
    if (show == null) {
        chatScreenAttach(pick, limit, picked, pending, scope, error, model, latestFire);
        return;
    }
    var routeLine: String? = null
    manager.clearFocus()
    val actions: List<String> = ImageCopy.attachSheet(capture != null)
    // Computed once when the sheet opens; each row re-checks the cap through chatScreenPickThen
    // when tapped.
    val blocked = chatScreenAttachBlocked(limit, picked, pending)
    val onRow: (String) -> Unit = { row ->
        if (row == "take photo") {
            chatScreenCapture(capture, scope, limit, picked, pending, error, model, latestFire)
        } else {
            chatScreenAttach(pick, limit, picked, pending, scope, error, model, latestFire)
        }
    }
    if (withRoute) {
        routeLine = if (permanent) CantSeeRoute.permanent(text) else CantSeeRoute.sheetLine(text)
    }
    val onChooseModel: () -> Unit = {
        latestFire[0]?.invoke(ComposerImagesMachine.Event.ATTACH_SHEET_CHOOSE_MODEL, { emptyList() }, 0)
    }
    show(AttachSheetRequest(actions, blocked, onRow, routeLine, onChooseModel))
};
