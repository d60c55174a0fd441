package ai.galdator.app

import ai.galdator.chat.ThreadEntity
import ai.galdator.chat.search.ChatSearchHighlight
import ai.galdator.chat.search.ChatSearchResult
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * The chats list — a [GroupedPage] with grouped recency sections and a bottom [SearchPill].
 * Tap a thread to resume; **new** starts a fresh one.
 *
 * Search: typing runs [onSearch] over the persisted threads. The ranked body hits select which
 * titles show (and their order — [ChatListTitleSearch]); every selected row also renders the
 * matching snippet as highlighted secondary text ([highlighted]). When [onSearch] returns null
 * (index unavailable), [onFallbackSearch] supplies the matching thread ids instead. A blank
 * query returns to the unchanged recency browse (no snippets).
 */
@Composable
fun ThreadsScreen(
    threads: List<ThreadEntity>,
    onOpen: (String) -> Unit,
    onNew: () -> Unit,
    onClose: () -> Unit,
    hapticsEnabled: Boolean = false,
    onSearch: suspend (String) -> List<ChatSearchResult>? = { null },
    onFallbackSearch: suspend (String) -> Set<String> = { emptySet() },
    onDelete: (String) -> Unit = {},
    previews: Map<String, String> = emptyMap(),
    initialQuery: String = "",
    initialHits: List<ChatSearchResult>? = null,
    onQueryChanged: (String) -> Unit = {},
    /**
     * Reset identity for a fresh list open: the query and the list state are keyed by it, so each
     * new open starts from [initialQuery] at the top.
     */
    freshOpen: Int = 0,
    /**
     * Opens a search hit, handing its [ChatSearchResult] back to the caller. Default delegates to
     * [onOpen].
     */
    onOpenHit: (String, ChatSearchResult) -> Unit = { id, _ -> onOpen(id) },
    /** Clock used to resolve the recency sections. */
    nowMs: () -> Long = { System.currentTimeMillis() },
) {
    var query by remember(freshOpen) { mutableStateOf(initialQuery) }
    val listState = remember(freshOpen) { LazyListState() }
    // Hits handed in together with a non-blank initial query are shown on the first frame.
    val seededHits = initialHits.takeIf { initialQuery.isNotBlank() }
    var hits by remember(freshOpen) { mutableStateOf(seededHits) }
    // The query the current [hits] actually answer.
    var hitsQuery by remember(freshOpen) { mutableStateOf(if (seededHits != null) initialQuery else "") }
    // Set when [onSearch] returned null; [fallbackIds] then hold the fallback matches.
    var indexUnavailable by remember(freshOpen) { mutableStateOf(false) }
    var fallbackIds by remember { mutableStateOf(emptySet<String>()) }
    // Long-press target awaiting the delete confirm.
    var pendingDelete by remember { mutableStateOf<ThreadEntity?>(null) }

    // Snippet of this thread's hit, only while the hits answer the current query.
    fun snippet(thread: ThreadEntity): String? {
        // Hits outlive a query change until the debounced search for the new query completes, so
        // this check keeps an earlier query's snippets off the rows in the meantime.
        if (hitsQuery != query) return null
        return hits?.firstOrNull { it.threadID == thread.id }?.snippet
    }

    // Debounce + async body search, restarted on every query change. Blank clears the hits, so
    // the unchanged recency browse returns.
    LaunchedEffect(freshOpen, query) {
        // Runs on first composition too, so the caller sees the initial query before any debounce
        // or search.
        onQueryChanged(query)
        when {
            query.isBlank() -> {
                hits = null
                indexUnavailable = false
                hitsQuery = ""
            }
            // The initial query with its seeded hits reuses them without searching again.
            query == initialQuery && seededHits != null -> {
                // This branch also applies when the user edits the text back to the initial query,
                // so the seeded hits return without calling onSearch.
                hits = seededHits
                indexUnavailable = false
                hitsQuery = query
            }
            else -> {
                // Typed queries wait for a pause; the next key cancels this effect.
                if (query != initialQuery) delay(150L)
                // If another key arrives within the 150 ms, the effect is cancelled inside delay
                // and onSearch is never called. Typing "abc" quickly therefore runs a single
                // search for "abc".
                val engineHits = onSearch(query)
                hits = engineHits
                // null means the index is unavailable; an empty list is a real "no matches".
                indexUnavailable = engineHits == null
                hitsQuery = query
                // Earlier fallbackIds are left in place when the engine answers. They are read
                // only while indexUnavailable is set, and hits take priority over them in the
                // shown list.
                if (engineHits == null) {
                    fallbackIds = onFallbackSearch(query)
                }
            }
        }
    }

    // Computed once per composition so every row falls back to the same "untitled" label.
    val titles = threads.associate { it.id to (it.title ?: "untitled") }
    val queryActive = query.isNotBlank()
    // Body matches select and order the titles; without hits or fallback the full list stays.
    val shown =
        when {
            !queryActive -> threads
            // The state-backed var can't be smart-cast, so the null check on the line above is
            // restated with !!.
            hits != null -> ChatListTitleSearch.shown(threads, query, hits!!)
            indexUnavailable -> ChatListTitleSearch.fallbackShown(threads, query, fallbackIds)
            else -> threads
        }
    // nowMs is read on every recomposition, so section boundaries follow the clock at that moment.
    val sections = ChatListBuckets.sections(shown, searching = queryActive, nowMs = nowMs())

    // The list as a GroupedPage: NavBar at the top, the sections in between, SearchPill at the
    // bottom.
    GroupedPage(scrollable = false) {
        NavBar(
            title = "chats",
            leading = {
                CircleButton(
                    icon = Icons.Filled.Close,
                    contentDescription = "close",
                    onClick = onClose,
                    glassTint = GaldatorColors.tint,
                )
            },
            trailing = {
                CircleButton(
                    icon = Icons.Filled.Add,
                    contentDescription = "new chat",
                    onClick = onNew,
                    glassTint = GaldatorColors.tint,
                )
            },
        )
        // The LazyColumn is still composed below this, so its weight keeps the SearchPill pinned
        // to the bottom even when there are no threads.
        if (threads.isEmpty()) {
            EmptyChatsState(modifier = Modifier.padding(top = 120.dp))
        } else if (query.isNotBlank() && shown.isEmpty()) {
            // Shown only when threads exist but the active query leaves none.
            Text(
                text = "no results",
                style = MaterialTheme.typography.bodyMedium,
                color = GaldatorColors.secondaryLabel,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(top = 48.dp),
            )
        }
        LazyColumn(
            state = listState,
            contentPadding = PaddingValues(bottom = 16.dp),
            modifier =
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .semantics { testTagsAsResourceId = true }
                    .testTag("threads.list"),
        ) {
            for (section in sections) {
                // The "h-" prefix keeps header keys apart from thread-id row keys. Lazy keys must
                // be unique, so section titles must not repeat within one list.
                item(key = "h-${section.title}") {
                    SectionLabel(text = section.title, grouped = true)
                }
                // Rows are keyed by thread id so a reorder keeps each row bound to its thread.
                itemsIndexed(section.threads, key = { _, t -> t.id }) { _, thread ->
                    val hitSnippet = snippet(thread)
                    // While a swipe is tracking, SwipeGate is held open and released when tracking
                    // ends; each hold is paired with one release.
                    SwipeableRow(
                        onDelete = { pendingDelete = thread },
                        onTrackingChange = { tracking -> if (tracking) SwipeGate.holdOpen() else SwipeGate.releaseOpen() },
                    ) {
                        Row {
                            Row(modifier = Modifier.weight(1f)) {
                                // hitSnippet is captured at composition. On click, a row with a
                                // snippet opens through onOpenHit and never through onOpen. If its
                                // hit is no longer in hits, the click opens nothing.
                                ChatListGlassButton(
                                    title = titles[thread.id] ?: "untitled",
                                    preview = previews[thread.id],
                                    onClick = {
                                        if (hapticsEnabled) SoftHaptics.sessionSwitchLight()
                                        // A search hit opens with its result as context.
                                        if (hitSnippet != null) onOpenHit(thread.id, hits?.find { it.threadID == thread.id } ?: return@ChatListGlassButton)
                                        if (hitSnippet == null) onOpen(thread.id)
                                    },
                                    cellTag = "main.rail.${thread.id}",
                                    snippet = hitSnippet?.highlighted(),
                                )
                            }
                        }
                    }
                }
            }
        }
        SearchPill(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
    }
    // Long-press → delete with a confirm.
    pendingDelete?.let { victim ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text("Delete this chat?") },
            text = { Text("This chat will be deleted permanently. This cannot be undone.") },
            confirmButton = {
                TextButton(onClick = {
                    onDelete(victim.id)
                    pendingDelete = null
                }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) { Text("Cancel") }
            },
        )
    }
}

/**
 * Snippet as an [AnnotatedString]: the [ChatSearchHighlight] match segments in bold with
 * [matchColor], the rest plain.
 */
internal fun String.highlighted(
    matchColor: Color = Color.Unspecified,
): AnnotatedString =
    buildAnnotatedString {
        // Segments are appended in order, so the result has the same text as the snippet with
        // styling added.
        ChatSearchHighlight.segments(this@highlighted).forEach { segment ->
            if (segment.isMatch) {
                // With the default Color.Unspecified the span keeps the surrounding text colour,
                // so only the bold weight marks the match.
                withStyle(SpanStyle(color = matchColor, fontWeight = FontWeight.Bold)) {
                    append(segment.text)
                }
            } else {
                append(segment.text)
            }
        }
    }
