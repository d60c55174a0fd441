/*
 * Sends a prompt again, but only after an earlier job has finished, passing every argument to send
 * unchanged.
 */
package ai.galdator.app

import ai.galdator.app.imaging.ImageDecodeFrame
import ai.galdator.inference.ReasoningEffort

import kotlinx.coroutines.Job

// Waits for the stopping job to finish, then sends again with the same arguments.
@Suppress("LongParameterList")
internal suspend fun ChatViewModel.sendAfterJoin(
    stopping: Job,
    prompt: String,
    acceptedDegrade: Boolean,
    downgradeAskShown: Boolean,
    effort: ReasoningEffort,
    askedAtMs: Long?,
    reasking: ChatMessage,
    superseded: Set<String>,
    retried: Boolean,
    images: List<ImageDecodeFrame.Decoded>,
    clearStoredFromMs: Long?,
    replacing: RetriedTurn?,
) {
    // join returns when the job completes, fails or is cancelled; if this coroutine is cancelled
    // while waiting, join throws and send never runs.
    stopping.join()
    // Arguments are positional and must follow send's parameter order.
    send(
        prompt, acceptedDegrade, downgradeAskShown, effort, askedAtMs,
        reasking, superseded, retried, images, clearStoredFromMs, replacing,
    )
}
