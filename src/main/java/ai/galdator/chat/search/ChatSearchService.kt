package ai.galdator.chat.search

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Chat search engine wiring. Owns the conversation-search [ChatSearchIndexing]
 * lifecycle: open the sidecar next to the message store, apply the re-harden,
 * reconcile, serialize every mutation, and flip [isReady] **only** after a
 * reconciliation completes. Callers gate on the nullable result of [search]:
 *
 * - `null` means the surface falls back to its in-memory path.
 * - Otherwise the hits are authoritative.
 *
 * Mutations ([didWrite] / [didDelete] / [didDeleteThread] / [didDeleteAllChats])
 * are queued best-effort; a failing index write is swallowed and never throws.
 * Only persisted messages enter the index, so the index never outgrows the
 * durable store.
 *
 * [scope] is the coroutine scope the queued work is launched on.
 */
class ChatSearchService(
    private val scope: CoroutineScope,
    index: ChatSearchIndexing? = null,
    private val log: (String) -> Unit = {},
) {
    /** The active (swappable) index, or null before a store is configured. */
    var index: ChatSearchIndexing? = index
        private set

    /**
     * Set only after a reconciliation completes for the current store session.
     * Search never serves a half-built index; an index passed to the
     * constructor counts as ready.
     */
    var isReady: Boolean = index != null
        private set

    // Last queued job; starts out completed so the first piece of work runs at once.
    private var tail: Job = Job().apply { complete() }

    /**
     * Provision the sidecar from the message-store [storeFile] and open it.
     * - `inMemoryOnly` preview/test store → index **disabled** (no plaintext on
     * disk).
     * - Otherwise: open the index on the sidecar and apply [harden] to it.
     */
    fun configure(storeFile: File, isStoredInMemoryOnly: Boolean, harden: (File) -> Unit) {
        val sidecar = ChatSearchIndex.sidecarFile(storeFile, isStoredInMemoryOnly)
        // A null sidecar disables the index, so search returns null.
        if (sidecar == null) {
            index = null
            isReady = false
            return
        }
        isReady = false
        index = ChatSearchIndex(sidecar, log)
        harden(sidecar)
    }

    /**
     * Reconcile the index from [source] and flip [isReady] only after it
     * completes. The reconcile serializes ahead of any write queued behind it.
     */
    suspend fun reconcile(source: ChatSearchSource) {
        // Joining waits for the reconcile and for every job queued ahead of it.
        enqueue { reconcileNow(source) }.join()
    }

    private suspend fun reconcileNow(source: ChatSearchSource) {
        // With no index, the reconcile completes without marking the index ready.
        val i = index ?: return
        try {
            val reconciler = ChatSearchReconciler(i, log)
            val stats = reconciler.reconcile(source)
            // Set only after reconcile returns without throwing.
            isReady = true
            // Logs only when the reconcile had to insert or remove rows.
            if (!stats.isConverged) log(
                "chat index converged: +${stats.inserted} -${stats.removed}",
            )
        } catch (e: Exception) {
            // Best-effort: a failed reconcile leaves isReady unchanged; never throws.
            log("chat index reconcile failed: $e")
        }
    }

    /**
     * Re-apply the *current* protection to the index sidecar, if the index is a
     * [ChatSearchIndex] whose database file exists.
     */
    fun rehardenIfNeeded(harden: (File) -> Unit) {
        val i = index ?: return
        // Only ChatSearchIndex exposes a database file; other implementations are skipped.
        if (i is ChatSearchIndex) {
            val f = i.databaseFile
            if (f != null && f.exists()) harden(f)
        }
    }

    /** Mutation chain (in submission order) that serializes index mutations. */
    private fun enqueue(work: suspend () -> Unit): Job = synchronized(this) {
        // Reading and replacing tail under the lock stops two callers from chaining onto the same
        // job and then running at the same time.
        val previous = tail
        // Each job waits for its predecessor before running, so index mutations apply in
        // submission order even when the scope runs jobs on several threads.
        val job = scope.launch {
            previous.join()
            work()
        }
        tail = job
        job
    }

    /** Await currently queued index work. */
    suspend fun drainPendingWork() {
        // This takes a snapshot of the tail, so work queued after this point is not awaited.
        // Because every job waits for the one before it, joining the tail covers all earlier work.
        val current = synchronized(this) { tail }
        current.join()
    }

    /** `didWrite`: persisted → queue the content-index write (never throws). */
    fun didWrite(record: ChatMessageRecord, isPersisted: Boolean = true) {
        // The index is captured now, so a later configure swap does not redirect this write.
        val i = index ?: return
        // Only persisted messages become searchable, so the index never
        // outgrows the durable store. A message without a threadID is skipped.
        if (!isPersisted) return
        if (record.threadID.isEmpty()) return
        enqueue {
            // runCatching keeps a failure inside this job, so the exception never reaches the
            // scope's exception handling.
            runCatching { i.index(listOf(record)) } // tolerate failure; never blocks the chat write
        }
    }

    /** `didDelete`: queue removal of these ids (never throws). */
    fun didDelete(messageIDs: List<String>) {
        val i = index ?: return
        // An empty id list queues no work.
        if (messageIDs.isEmpty()) return
        enqueue {
            runCatching { i.removeDeleted(messageIDs) }
        }
    }

    /** Drop one whole conversation from the index (conversation deletion). */
    fun didDeleteThread(threadID: String) {
        val i = index ?: return
        enqueue {
            runCatching { i.removeThread(threadID) }
        }
    }

    /** Drop all indexed conversation rows (Clear All Chats). */
    fun didDeleteAllChats() {
        val i = index ?: return
        enqueue {
            runCatching { i.removeAll() }
        }
    }

    /**
     * Ranked search. Returns `null` (surface falls back to its in-memory
     * path) when the index is unavailable, not yet reconciled, or the search
     * fails; otherwise the authoritative hits.
     */
    suspend fun search(
        query: String,
        granularity: ChatSearchGranularity = ChatSearchGranularity.THREADS,
        limit: Int = 50,
    ): List<ChatSearchResult>? {
        val i = index ?: return null
        if (!isReady) return null // never serve a half-built index
        return try {
            i.search(query, granularity, limit)
        } catch (e: Exception) {
            // Only the exception class is logged, never the search input.
            log("chat search failed: ${e.javaClass.simpleName}")
            null
        }
    }
}
