package ai.galdator.app

import ai.galdator.app.imaging.ImageDecodeFrame
import ai.galdator.app.imaging.ShareIn
import kotlinx.coroutines.Deferred

/**
 * Lands a staged share [draft] on the chat screen: its pending images arrive through [later]
 * and its note is rebuilt from the draft text and the decoded frames.
 */
internal suspend fun landDraft(
    draft: ShareIn.Draft,
    later: Deferred<List<ImageDecodeFrame>>,
    vm: ChatViewModel,
    imageLimit: Int,
) {
    // The lambda awaits the pending images only when chatScreenLand invokes it; this function
    // never awaits them itself.
    chatScreenLand(vm, imageLimit, draft.pending, { later.await() }) { ShareIn.draft(draft.text, it).note }
}
