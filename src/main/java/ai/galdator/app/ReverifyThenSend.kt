/*
 * Once the re-verify result is in, the code turns the gate's verdict into exactly one action. Each
 * branch either sets the shared gate state to the blocked or confirm prompt, retries the last
 * turn, re-enters attemptSend, or does nothing. Most parameters only pass through to attemptSend.
 * The MutableState holders are shared with the caller, so writes made here are seen outside this
 * function.
 */
package ai.galdator.app

import ai.galdator.app.imaging.ComposerImagesMachine
import ai.galdator.app.imaging.ImageDecodeFrame
import ai.galdator.chat.Arrival
import ai.galdator.chat.SendPrep
import ai.galdator.confidential.TrustSendPolicy
import ai.galdator.inference.ReasoningEffort
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope

/**
 * Waits for the re-verify to finish, then lets [ReverifyGate] decide what follows:
 * show the blocked or ask gate, resend the retried turn, or run the composer send again.
 */
internal suspend fun reverifyThenSend(
    reverifyGate: ReverifyGate,
    vm: ChatViewModel,
    wasHard: Boolean,
    captured: Int,
    ticket: Int,
    gatedRetry: MutableState<Boolean>,
    gateState: MutableState<SendPrep?>,
    gatedThinkHarder: MutableState<Boolean>,
    // Everything attemptSend needs, passed through unchanged.
    imageLimit: Int,
    pickScope: CoroutineScope,
    hasProvider: Boolean,
    arrival: Arrival?,
    sendPolicy: TrustSendPolicy,
    hasKey: Boolean,
    focus: FocusManager,
    hapticsEnabled: Boolean,
    haptic: HapticFeedback,
    picked: MutableState<List<ImageDecodeFrame.Decoded>>,
    imageRecheckRunning: MutableState<Boolean>,
    attachFocus: FocusManager,
    onChooseImageModel: () -> Unit,
    onOpenWhere: () -> Unit,
    pickImages: (suspend (Int, (Int) -> Unit) -> List<ImageDecodeFrame>)?,
    attachPresenter: ((AttachSheetRequest) -> Unit)?,
    takePhoto: (suspend (() -> Unit) -> ImageDecodeFrame?)?,
    phoneImagesNever: Boolean,
    whereModel: String,
    pending: MutableState<Int>,
    imageNote: MutableState<String?>,
    latestFire: Array<((ComposerImagesMachine.Event, suspend () -> List<ImageDecodeFrame>, Int) -> Unit)?>,
    prompt: MutableState<String>,
    gatedSend: MutableState<GatedSend<ImageDecodeFrame.Decoded>?>,
) {
    // The gate's choice depends on this result, so it must be obtained first; wasHard and captured
    // go only to the view model and are not used again.
    val afterReverify = vm.afterReverify(wasHard, captured)

    // gatedRetry is read here, after the wait above, so the gate sees its current value together
    // with the ticket.
    when (
        reverifyGate.then(
            afterReverify,
            ticket,
            gatedRetry.value,
        )
    ) {
        // Only the gate state changes on this path; no turn is sent.
        ReverifyGate.Then.SHOW_BLOCKED -> gateState.value = SendPrep.BLOCKED_E2EE
        ReverifyGate.Then.SHOW_ASK -> gateState.value = SendPrep.CONFIRM_E2EE
        // The effort is picked from the flag, so true gives THINK_HARDER and false gives
        // CHAT_DEFAULT.
        ReverifyGate.Then.RESEND_RETRY ->
            vm.retryLastTurn(
                effort = if (gatedThinkHarder.value) ReasoningEffort.THINK_HARDER else ReasoningEffort.CHAT_DEFAULT,
            )
        // The same reverifyGate, gatedRetry, gatedSend and gateState are passed back in, so this
        // resent attempt can meet the gate again.
        ReverifyGate.Then.SEND_COMPOSER -> {
            // Run the composer send through the normal send pipeline again.
            attemptSend(
                imageLimit,
                pickScope,
                hasProvider,
                arrival,
                sendPolicy,
                hasKey,
                vm,
                focus,
                hapticsEnabled,
                haptic,
                reverifyGate,
                picked,
                imageRecheckRunning,
                attachFocus,
                onChooseImageModel,
                onOpenWhere,
                pickImages,
                attachPresenter,
                takePhoto,
                phoneImagesNever,
                whereModel,
                pending,
                imageNote,
                latestFire,
                prompt,
                gatedRetry,
                gatedSend,
                gateState,
            )
        }
        // All state is left as it was.
        ReverifyGate.Then.NOTHING -> {}
    }
}
