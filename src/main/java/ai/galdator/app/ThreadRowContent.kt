/*
 * Draws one row of the thread list: the title, a compact time, and either a search snippet or a
 * preview line, with tap to open and long press to mark the thread for deletion.
 * threadsScreenSwipeContent casts the untyped state holders to typed ones and returns a composable
 * lambda that builds a ThreadRowContent and invokes it. The row reads the query, hits-query and
 * hits states during composition, so a change to any of them recomposes it. A snippet appears only
 * when the hits were computed for the exact current query text. Long press does not delete
 * anything itself; it only stores the thread in the shared pending-deletion state.
 */
package ai.galdator.app

import ai.galdator.chat.ThreadEntity
import ai.galdator.chat.search.ChatSearchHighlight
import ai.galdator.chat.search.ChatSearchResult

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Holds everything one row needs; the MutableState fields are shared with the list, so the row
 * reads their current values at composition rather than copies taken when it was built.
 */
private class ThreadRowContent(
    private val hapticsEnabled: Boolean,
    private val haptic: HapticFeedback,
    private val thread: ThreadEntity,
    private val hit: ChatSearchResult?,
    private val onOpenHit: (String, ChatSearchResult) -> Unit,
    private val onOpen: (String) -> Unit,
    private val pendingDeletionState: MutableState<ThreadEntity?>,
    private val last: Boolean,
    private val previews: Map<String, String>,
    private val titles: Map<String, String>,
    private val bucket: DateBucket,
    private val queryState: MutableState<String>,
    private val hitsQueryState: MutableState<String>,
    private val hitsState: MutableState<List<ChatSearchResult>>,
) {
    @Composable
    operator fun invoke() {
        // remember keeps the same lambda across recompositions until hapticsEnabled, haptic or
        // thread changes, so combinedClickable is not handed a new handler each time. The long
        // press gives haptic feedback only when that is enabled, then records the thread as
        // pending deletion.
        val deleteThread: () -> Unit = remember(hapticsEnabled, haptic, thread) {
            {
                if (hapticsEnabled) {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                }
                pendingDeletionState.value = thread
            }
        }
        // A search hit takes priority: with a hit the thread opens at that result through
        // onOpenHit, otherwise onOpen receives just the thread id.
        val openThread: () -> Unit = remember(hit, onOpenHit, thread, onOpen) {
            {
                val searchHit = hit
                if (searchHit != null) {
                    onOpenHit(thread.id, searchHit)
                } else {
                    onOpen(thread.id)
                }
            }
        }
        // The click handlers sit on the outer column, so the whole row, divider included, responds
        // to tap and long press over the card background.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(GaldatorColors.groupedCard)
                .combinedClickable(
                    onClick = openThread,
                    onLongClick = deleteThread,
                ),
        ) {
            Column(
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Reading queryState.value here subscribes this row to the query, so typing
                    // recomposes the title highlight. A blank query such as "  " counts as no
                    // search: matched is false and highlightedTitle stays null.
                    val query = queryState.value
                    val matched = !query.isBlank()
                    val highlightedTitle = query
                        .takeUnless { it.isBlank() }
                        ?.let { ChatListTitleSearch.highlightedTitle(thread.title, it) }
                    // When highlightedTitle is null, for a blank query or when the title search
                    // returns nothing, the title falls back to titles by thread id and then to
                    // "untitled". weight(1f) gives the title the width left over after the time
                    // text, so a long title is ellipsized instead of pushing the time out.
                    Text(
                        text = highlightedTitle
                            ?.let {
                                it.highlighted(
                                    SearchMatch.color(GaldatorColors.palette),
                                )
                            }
                            ?: AnnotatedString(titles[thread.id] ?: "untitled"),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyLarge.copy(
                            fontWeight = SearchMatch.titleWeight(matched),
                        ),
                        modifier = Modifier.weight(1f),
                    )
                    // The time text is formatted according to the date bucket the row belongs to.
                    Text(
                        text = ChatListBuckets.compactTime(thread.timestamp, bucket),
                        style = MaterialTheme.typography.bodySmall,
                        color = GaldatorColors.secondaryLabel,
                    )
                }
                // This is null unless hitsQueryState matches queryState exactly, so hits from an
                // older query are not shown; for example, hits for "ca" are hidden while the query
                // reads "cat".
                val snippet = threadsScreenSnippet(
                    hitsQueryState = hitsQueryState,
                    queryState = queryState,
                    hitsState = hitsState,
                    thread = thread,
                )
                if (snippet != null) {
                    // The snippet is centred on its match before highlighting and may wrap to two
                    // lines, while the preview fallback stays on one line.
                    Text(
                        text = ChatSearchHighlight.centred(snippet)
                            .highlighted(SearchMatch.color(GaldatorColors.palette)),
                        style = MaterialTheme.typography.bodyMedium,
                        color = GaldatorColors.secondaryLabel,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                } else {
                    // A blank line keeps the row height stable when there is no preview.
                    Text(
                        text = previews[thread.id]?.takeIf { it.isNotEmpty() } ?: " ",
                        style = MaterialTheme.typography.bodyMedium,
                        color = GaldatorColors.secondaryLabel,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The last row skips the divider, so no separator hangs below it.
            if (!last) {
                InsetDivider()
            }
        }
    }
}

/** This thread's hit snippet, only while the hits answer the current query. */
private fun threadsScreenSnippet(
    hitsQueryState: MutableState<String>,
    queryState: MutableState<String>,
    hitsState: MutableState<out List<ChatSearchResult>?>,
    thread: ThreadEntity,
): String? =
    if (hitsQueryState.value != queryState.value) null
    else hitsState.value?.firstOrNull { it.threadID == thread.id }?.snippet

/** The content of a swipeable thread row, drawn by [ThreadRowContent] over the list's states. */
@Suppress("UNCHECKED_CAST")
internal fun threadsScreenSwipeContent(
    hapticsEnabled: Boolean,
    haptics: HapticFeedback,
    thread: ThreadEntity,
    hit: ChatSearchResult?,
    onOpenHit: (String, ChatSearchResult) -> Unit,
    onOpen: (String) -> Unit,
    pendingDeletionDelegate: MutableState<*>,
    last: Boolean,
    previews: Map<String, String>,
    titles: Map<String, String>,
    bucket: DateBucket,
    queryDelegate: MutableState<*>,
    hitsQueryDelegate: MutableState<*>,
    hitsDelegate: MutableState<List<ChatSearchResult>?>,
): @Composable () -> Unit = {
    ThreadRowContent(
        hapticsEnabled, haptics, thread, hit, onOpenHit, onOpen,
        pendingDeletionDelegate as MutableState<ThreadEntity?>, last, previews, titles, bucket,
        queryDelegate as MutableState<String>, hitsQueryDelegate as MutableState<String>,
        // Read only through threadsScreenSnippet, which takes a list not yet loaded as no hits.
        hitsDelegate as MutableState<List<ChatSearchResult>>,
    )()
}
