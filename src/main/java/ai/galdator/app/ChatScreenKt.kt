package ai.galdator.app

import ai.galdator.app.imaging.CantSeeRoute
import ai.galdator.app.imaging.ComposerImages
import ai.galdator.app.imaging.ComposerImagesMachine
import ai.galdator.app.imaging.ComposerImagesMachine.Event
import ai.galdator.app.imaging.ComposerSend
import ai.galdator.app.imaging.ImageCopy
import ai.galdator.app.imaging.ImageDecodeFrame
import ai.galdator.app.imaging.ImageDecodeFrame.Decoded
import ai.galdator.app.imaging.ShareIn
import ai.galdator.chat.Arrival
import ai.galdator.chat.SendPrep
import ai.galdator.confidential.TrustSendPolicy
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private fun chatScreenInput(state: MutableState<String>): String {
    return state.value
}

private fun chatScreenPicked(state: MutableState<List<ImageDecodeFrame.Decoded>>): List<ImageDecodeFrame.Decoded> {
    return state.value
}

private fun chatScreenAttachError(state: MutableState<String?>): String? {
    return state.value
}

private fun chatScreenPending(state: MutableState<Int>): Int {
    return state.value
}

private fun chatScreenViewer(state: MutableState<Pair<List<ChatImage>, Int>?>): Pair<List<ChatImage>, Int>? {
    return state.value;
}

internal fun chatScreenAttachBlocked(limit: Int, picked: MutableState<List<ImageDecodeFrame.Decoded>>, pending: MutableState<Int>): String? {
    // Pending batches count toward the cap, so with limit 4, three picked images and one batch
    // still loading already block the attach.
    return if (chatScreenPicked(picked).size + chatScreenPending(pending) >= limit) {
        ImageCopy.upTo(limit)
    } else null
}

// Re-decides at the moment of the tap whether the active model cannot see images.
internal fun chatScreenCantSeeNow(model: ChatViewModel): Boolean = !(model.imagesAllowed())

// Awaits one picked or captured batch and hands it to the model under its
// pending id. A take that throws drops its pending id before rethrowing.
internal suspend fun chatScreenLand(
    model: ChatViewModel,
    token: Int,
    pendingId: Int,
    take: suspend () -> List<ImageDecodeFrame>,
    describe: (List<ImageDecodeFrame>) -> String? = ::landedBatchNote,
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
internal fun chatScreenImagesState(state: MutableState<List<ImageDecodeFrame.Decoded>>): ComposerImagesMachine.State = if (chatScreenPicked(state).isEmpty()) ComposerImagesMachine.State.EMPTY else ComposerImagesMachine.State.ATTACHED

// The caps gate shared by the picker and the camera: a blocked attach shows
// its error; otherwise the take runs and its batch is fired as a PICKED event,
// or its pending id is dropped when nothing is listening.
private fun chatScreenPickThen(scope: CoroutineScope, limit: Int, picked: MutableState<List<ImageDecodeFrame.Decoded>>, pending: MutableState<Int>, error: MutableState<String?>, model: ChatViewModel, latestFire: Array<((ComposerImagesMachine.Event, suspend () -> List<ImageDecodeFrame>, Int) -> Unit)?>, take: suspend ((Int) -> Unit) -> List<ImageDecodeFrame>) {
    val blocked = chatScreenAttachBlocked(limit, picked, pending)
    if (blocked != null) {
        showAttachBlocked(error, blocked);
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
private fun chatScreenAttach(pick: (suspend (Int, (Int) -> Unit) -> List<ImageDecodeFrame>)?, limit: Int, picked: MutableState<List<ImageDecodeFrame.Decoded>>, pending: MutableState<Int>, scope: CoroutineScope, error: MutableState<String?>, model: ChatViewModel, latestFire: Array<((ComposerImagesMachine.Event, suspend () -> List<ImageDecodeFrame>, Int) -> Unit)?>) {
    if (pick == null) return
    chatScreenPickThen(scope, limit, picked, pending, error, model, latestFire) { pickStamped -> pick(ComposerImages.room(limit, chatScreenPicked(picked).size, chatScreenPending(pending)), pickStamped) }
}

// Takes one photo through the same gate as the picker; a missing frame
// yields an empty batch.
private fun chatScreenCapture(capture: (suspend (() -> Unit) -> ImageDecodeFrame?)?, scope: CoroutineScope, limit: Int, picked: MutableState<List<ImageDecodeFrame.Decoded>>, pending: MutableState<Int>, error: MutableState<String?>, model: ChatViewModel, latestFire: Array<((ComposerImagesMachine.Event, suspend () -> List<ImageDecodeFrame>, Int) -> Unit)?>) {
    if (capture == null) return
    // Capture always reports pending id 1 to the stamp callback.
    chatScreenPickThen(scope, limit, picked, pending, error, model, latestFire) { captureStamped -> listOfNotNull(capture { captureStamped(1) }) }
}

// The attach sheet for every caller of the one attach action. Without a
// presenter it degrades to the direct picker; the capture row depends on
// whether a capture provider exists, and the route line is only filled in
// when asked for.
internal fun chatScreenPresentAttachSheet(
    pick: (suspend (Int, (Int) -> Unit) -> List<ImageDecodeFrame>)?,
    show: ((AttachSheetRequest) -> Unit)?,
    manager: FocusManager,
    capture: (suspend (() -> Unit) -> ImageDecodeFrame?)?,
    permanent: Boolean,
    text: String,
    limit: Int,
    picked: MutableState<List<ImageDecodeFrame.Decoded>>,
    pending: MutableState<Int>,
    scope: CoroutineScope,
    error: MutableState<String?>,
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

// -- state accessors ------------------------------------------------------------

private fun setGatedRetry(target: MutableState<Boolean>, value: Boolean) {
    target.value = value
}

internal fun isThinkHarder(target: MutableState<Boolean>): Boolean = target.value

private fun setThinkHarder(target: MutableState<Boolean>, value: Boolean) {
    target.value = value
}

/** The turn held back at the re-verify gate, if any. */
private fun getGatedSend(target: MutableState<GatedSend<Decoded>?>): GatedSend<Decoded>? =
    target.value

/** Whether an image-support recheck is in flight. */
private fun isImageRecheckRunning(target: MutableState<Boolean>): Boolean = target.value

private fun setImageRecheckRunning(target: MutableState<Boolean>, value: Boolean) {
    target.value = value
}

private fun getJob(target: MutableState<Job?>): Job? = target.value

private fun isFirstFlag(target: MutableState<Boolean>): Boolean = target.value

private fun setFirstFlag(target: MutableState<Boolean>, value: Boolean) {
    target.value = value
}

internal fun getFirstCount(target: MutableState<Int>): Int = target.value

internal fun setFirstCount(target: MutableState<Int>, value: Int) {
    target.value = value
}

private fun getSecondCount(target: MutableState<Int>): Int = target.value

private fun setSecondCount(target: MutableState<Int>, value: Int) {
    target.value = value
}

internal fun getTimestamp(target: MutableState<Long>): Long = target.value

private fun setTimestamp(target: MutableState<Long>, value: Long) {
    target.value = value
}

private fun isSecondFlag(target: MutableState<Boolean>): Boolean = target.value

private fun setSecondFlag(target: MutableState<Boolean>, value: Boolean) {
    target.value = value
}

internal fun isThirdFlag(target: MutableState<Boolean>): Boolean = target.value

internal fun setThirdFlag(target: MutableState<Boolean>, value: Boolean) {
    target.value = value
}

internal fun isFourthFlag(target: MutableState<Boolean>): Boolean = target.value

internal fun setFourthFlag(target: MutableState<Boolean>, value: Boolean) {
    target.value = value
}

private fun setThirdCount(target: MutableState<Int>, value: Int) {
    target.value = value
}

private fun getThirdCount(target: MutableState<Int>): Int = target.value

private fun getFourthCount(target: MutableState<Int>): Int = target.value

private fun setFourthCount(target: MutableState<Int>, value: Int) {
    target.value = value
}

private fun getFifthCount(target: MutableState<Int>): Int = target.value

private fun setFifthCount(target: MutableState<Int>, value: Int) {
    target.value = value
}

private fun getSixthCount(target: MutableState<Int>): Int = target.value

private fun setSixthCount(target: MutableState<Int>, value: Int) {
    target.value = value
}

internal fun getStallChip(target: MutableState<StallChip>): StallChip = target.value

internal fun readLong(target: MutableLongState): Long = target.longValue

private fun getImages(target: MutableState<List<Decoded>>): List<Decoded> = target.value

private fun setImages(target: MutableState<List<Decoded>>, value: List<Decoded>) {
    target.value = value
}

private fun getPrompt(target: MutableState<String>): String = target.value

internal fun setPrompt(target: MutableState<String>, value: String) {
    target.value = value
}

private fun setImageNote(target: MutableState<String?>, value: String?) {
    target.value = value
}

private fun setGatedSend(target: MutableState<GatedSend<Decoded>?>, value: GatedSend<Decoded>?) {
    target.value = value
}

private fun setSendPrep(target: MutableState<SendPrep?>, value: SendPrep?) {
    target.value = value
}

/** Shows why an attach was blocked in the composer's image note. */
private fun showAttachBlocked(error: MutableState<String?>, blocked: String) {
    error.value = blocked
}

/**
 * The note for a landed batch: how many of its frames couldn't be read, the composer's own
 * unreadable line when none of them could, or null when all of them decoded, so the composer
 * rule's own note (the cap) stands.
 */
private fun landedBatchNote(frames: List<ImageDecodeFrame>): String? =
    ShareIn.draft("", frames).let { if (it.note != null && it.images.isEmpty()) ImageCopy.UNREADABLE else it.note }

// -- send paths ---------------------------------------------------------------

/**
 * Sends the composer's prompt and staged images, first rechecking image support
 * or raising the re-verify gate when the send is not ready.
 */
internal fun attemptSend(
    imageCap: Int,
    scope: CoroutineScope,
    hasProvider: Boolean,
    active: Arrival?,
    policy: TrustSendPolicy,
    hasKey: Boolean,
    model: ChatViewModel,
    focusManager: FocusManager,
    isHapticEnabled: Boolean,
    haptic: HapticFeedback,
    gate: ReverifyGate,
    picked: MutableState<List<Decoded>>,
    imagesRechecking: MutableState<Boolean>,
    focus: FocusManager,
    scaleForm: () -> Unit,
    openSettings: () -> Unit,
    decodePicked: (suspend (Int, (Int) -> Unit) -> List<ImageDecodeFrame>)?,
    openAttach: ((AttachSheetRequest) -> Unit)?,
    takePhoto: (suspend (() -> Unit) -> ImageDecodeFrame?)?,
    phoneImagesNever: Boolean,
    whereModel: String,
    decodesPending: MutableState<Int>,
    note: MutableState<String?>,
    latestFire: Array<((Event, suspend () -> List<ImageDecodeFrame>, Int) -> Unit)?>,
    input: MutableState<String>,
    gatedRetry: MutableState<Boolean>,
    gatedSend: MutableState<GatedSend<Decoded>?>,
    sendPrep: MutableState<SendPrep?>
) {
    // Too many staged images: nothing is sent.
    if (ComposerImages.overLimitNote(getImages(picked).size, imageCap) != null) return
    val imageSend = ComposerSend.event(getImages(picked).isNotEmpty(), chatScreenCantSeeNow(model))
    // A recheck starts only when none is in flight. A tap during a running recheck falls through
    // and fires the blind event directly.
    if (imageSend == Event.SEND_BLIND && !isImageRecheckRunning(imagesRechecking)) {
        setImageRecheckRunning(imagesRechecking, true)
        // The recheck outcome decides between re-entering this send and sending the images blind.
        scope.launch {
            val ready = model.recheckImages()
            // Cleared before re-entering, so the re-entry is not taken for a recheck still in
            // flight and can start a new one if support is still missing.
            setImageRecheckRunning(imagesRechecking, false)
            if (ready) {
                // Re-entry reads the composer afresh, so prompt or image edits made during the
                // recheck are what get sent.
                attemptSend(
                    imageCap, scope, hasProvider, active, policy, hasKey, model,
                    focusManager, isHapticEnabled, haptic, gate, picked, imagesRechecking,
                    focus, scaleForm, openSettings, decodePicked, openAttach, takePhoto,
                    phoneImagesNever, whereModel, decodesPending, note, latestFire, input,
                    gatedRetry, gatedSend, sendPrep
                )
            } else {
                fire(
                    focus, scaleForm, openSettings, scope, model, picked,
                    decodePicked, openAttach, takePhoto, phoneImagesNever, whereModel,
                    imageCap, decodesPending, note, latestFire, imageSend
                )
            }
        }
        // Nothing is sent now; the launched coroutine finishes this send either way.
        return // the recheck resumes this send once it finishes
    }
    imageSend?.let { send ->
        fire(
            focus, scaleForm, openSettings, scope, model, picked,
            decodePicked, openAttach, takePhoto, phoneImagesNever, whereModel,
            imageCap, decodesPending, note, latestFire, send
        )
        // Other image events fire and then let the text send go on; a blind send ends here.
        if (send == Event.SEND_BLIND) return
    }

    // A blank prompt with staged images is checked as "image".
    val promptOut = getPrompt(input).ifBlank { if (getImages(picked).isNotEmpty()) "image" else getPrompt(input) }
    val prep = SendPrep.prepare(promptOut, hasProvider, active != null, policy, hasKey = hasKey)
    // BLOCKED_EMPTY_PROMPT does nothing: no send, no gate, no held turn.
    if (prep == SendPrep.READY) {
        // A plain send clears any gated retry and held turn.
        setGatedRetry(gatedRetry, false)
        // Dropped so a later gate resolution cannot send an older held turn a second time.
        setGatedSend(gatedSend, null)
        model.send(getPrompt(input), images = getImages(picked))
        setPrompt(input, "")
        setImages(picked, emptyList<Decoded>())
        // Cleared only after the send, since the note describes the images just sent.
        setImageNote(note, null)  // the draft the note described is spent
        focusManager.clearFocus()
        if (isHapticEnabled) haptic.performHapticFeedback(HapticFeedbackType.Confirm)
    } else if (prep != SendPrep.BLOCKED_EMPTY_PROMPT) {
        // Cleared so the gate resolves to the held send, not to a retry.
        setGatedRetry(gatedRetry, false)
        // The composer is left as is, so the user can keep editing while the gate is up. sendGated
        // later removes only what the held turn took.
        setGatedSend(gatedSend, GatedSend(getPrompt(input), getImages(picked)))
        setSendPrep(sendPrep, prep)
        gate.raised()
    }
}

/** Sends the turn held at the re-verify gate (or the composer's own), then leaves in
 *  the composer whatever that turn did not take. */
internal fun sendGated(
    model: ChatViewModel,
    focus: FocusManager,
    gatedSend: MutableState<GatedSend<Decoded>?>,
    input: MutableState<String>,
    picked: MutableState<List<Decoded>>,
    note: MutableState<String?>,
    forceRelay: Boolean = false,
) {
    // With no held turn, the composer's own prompt and images are used. A null result means there
    // is nothing to send.
    val turn = GatedSend.orComposer(getGatedSend(gatedSend), getPrompt(input), getImages(picked)) ?: return
    // Cleared before sending so the same turn cannot go out twice.
    setGatedSend(gatedSend, null)
    model.send(turn.prompt, true, forceRelay, images = turn.images)
    // Worked out from the current composer text, which may have changed since the turn was held.
    setPrompt(input, turn.promptAfter(getPrompt(input)))
    setImages(picked, turn.imagesAfter(getImages(picked)))
    // The note stays while images remain staged.
    if (getImages(picked).isEmpty()) setImageNote(note, null)
    focus.clearFocus()
}

/**
 * Retries the last turn, or raises the re-verify gate for it when the send is not ready.
 */
internal fun attemptRetry(
    hasProvider: Boolean,
    active: Arrival?,
    policy: TrustSendPolicy,
    hasKey: Boolean,
    model: ChatViewModel,
    gate: ReverifyGate,
    thinkHarder: MutableState<Boolean>,
    gatedRetry: MutableState<Boolean>,
    sendPrep: MutableState<SendPrep?>
) {
    // The empty prompt checks provider, arrival, policy and key readiness only. A retry carries no
    // new text.
    val prep = SendPrep.prepare("", hasProvider, active != null, policy, false, hasKey)
    // Cleared so a gate raised below resolves to a plain retry. attemptThinkHarder shares
    // gatedRetry and sets this true.
    setThinkHarder(thinkHarder, false)
    if (prep == SendPrep.READY) {
        model.retryLastTurn()
    } else {
        setGatedRetry(gatedRetry, true)
        setSendPrep(sendPrep, prep)
        gate.raised()
    }
}

/**
 * Asks the model to think harder about [priorPrompt], or raises the re-verify gate
 * for it when the send is not ready.
 */
internal fun attemptThinkHarder(
    model: ChatViewModel,
    hasProvider: Boolean,
    active: Arrival?,
    policy: TrustSendPolicy,
    hasKey: Boolean,
    gate: ReverifyGate,
    thinkHarder: MutableState<Boolean>,
    gatedRetry: MutableState<Boolean>,
    sendPrep: MutableState<SendPrep?>,
    priorPrompt: String
) {
    // Returns before any state is touched, so no gate is raised for a prompt that cannot be
    // reworked.
    if (!model.canThinkHarder(priorPrompt)) return
    val prep = SendPrep.prepare("", hasProvider, active != null, policy, false, hasKey)
    // Set even when ready, so the flag always matches the last requested action.
    setThinkHarder(thinkHarder, true)
    if (prep == SendPrep.READY) {
        model.thinkHarder(priorPrompt)
    } else {
        setGatedRetry(gatedRetry, true)
        setSendPrep(sendPrep, prep)
        gate.raised()
    }
}
