/*
 * Renders one row of a sectioned thread list inside a lazy list. The class holds the screen's
 * state holders and callbacks, and the list calls invoke once per item index. For each row it
 * picks the thread, works out its date bucket, finds any matching search hit and rounds the
 * corners by the row's place in its section. It then wraps the row in a trailing swipe, whose
 * delete only sets the pending-deletion state.
 */
package ai.galdator.app

import ai.galdator.chat.ThreadEntity
import ai.galdator.chat.search.ChatSearchResult
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp

internal class ThreadsScreenItemContent(
    private val items: List<ThreadEntity>,
    private val nowMs: () -> Long,
    private val section: BucketedSection,
    private val hitsQueryDelegate: MutableState<*>,
    private val queryDelegate: MutableState<*>,
    private val hitsDelegate: MutableState<List<ChatSearchResult>?>,
    private val pendingDeletionDelegate: MutableState<*>,
    private val hapticsEnabled: Boolean,
    private val onOpenHit: (
        String,
        ai.galdator.chat.search.ChatSearchResult,
    ) -> Unit,
    private val onOpen: (String) -> Unit,
    private val previews: Map<String, String>,
    private val titles: Map<String, String>,
) {

    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The same index is checked against section.threads.lastIndex below, so corner rounding
        // assumes items and that section's threads line up.
        val thread = items[index]
        // nowMs() is read on every composition, so the bucket follows the current time rather than
        // a captured one.
        val bucket = DateBucket.of(thread.timestamp, nowMs())
        // Search hits only apply while they belong to the current query.
        val hit = if (hitsQueryDelegate.value == queryDelegate.value) {
            // Takes the first hit whose threadID matches; it stays null when the hits list is null
            // or has no match.
            hitsDelegate.value?.firstOrNull { it.threadID == thread.id }
        } else {
            null
        }
        val first = index == 0
        val last = index == section.threads.lastIndex
        // A one-row section is both first and last, so all four corners get 20.dp; middle rows
        // stay square, so the rows join into one card.
        val rowShape = RoundedCornerShape(
            topStart = if (first) 20.dp else 0.dp,
            topEnd = if (first) 20.dp else 0.dp,
            bottomStart = if (last) 20.dp else 0.dp,
            bottomEnd = if (last) 20.dp else 0.dp,
        )
        val haptics = LocalHapticFeedback.current
        ai.galdator.app.TrailingSwipe(
            actionText = "delete",
            onDelete = remember(thread) {
                threadsScreenDeleteAction(
                    thread = thread,
                    pendingDeletionDelegate = pendingDeletionDelegate,
                )
            },
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .clip(rowShape),
            content = threadsScreenSwipeContent(
                hapticsEnabled = hapticsEnabled,
                haptics = haptics,
                thread = thread,
                hit = hit,
                onOpenHit = onOpenHit,
                onOpen = onOpen,
                pendingDeletionDelegate = pendingDeletionDelegate,
                last = last,
                previews = previews,
                titles = titles,
                bucket = bucket,
                queryDelegate = queryDelegate,
                hitsQueryDelegate = hitsQueryDelegate,
                hitsDelegate = hitsDelegate,
            ),
        )
    }
}

/** The row's delete action: marks [thread] for the delete confirm; nothing is deleted here. */
private fun threadsScreenDeleteAction(thread: ThreadEntity, pendingDeletionDelegate: MutableState<*>): () -> Unit = {
    @Suppress("UNCHECKED_CAST")
    (pendingDeletionDelegate as MutableState<ThreadEntity?>).value = thread
}
