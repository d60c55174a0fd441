package ai.galdator.inference

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The resident [LocalEngineHandle]s, keyed by `(path, contextTokens)`.
 *
 * Holds at most one engine: the resident one closes *before* the replacement is opened.
 * [build] is single-flight.
 */
class LocalEngineCache(
    private val factory: LocalEngineFactory,
    private val residency: LocalEngineResidency = LocalEngineResidency.shared,
    private val gate: LocalGenerationGate = LocalGenerationGate.shared,
    private val memoryCheck: (Int) -> Unit = {},
    private val fileExists: (String) -> Boolean = { File(it).exists() },
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val log: (String) -> Unit = {},
) {
    private data class Key(val path: String, val contextTokens: Int)

    private val engines = LinkedHashMap<Key, LocalEngineHandle>()
    private val building = HashMap<Key, Deferred<LocalEngineHandle>>()

    /** Bumped by every [evictAll]. [build] compares it across a suspension to see whether it was evicted. */
    private var evictions = 0L

    /** An [evictAll] arrived mid-generation; [afterTurn] runs it. */
    private var evictionPending = false

    /** A [forgetKeptConversations] arrived mid-generation; [afterTurn] runs it. */
    private var forgetPending = false

    val residentCount: Int get() = synchronized(this) { engines.size }

    /**
     * Closes every resident engine and frees its weights, unless a generation is running — then
     * the close waits for it, through [afterTurn].
     */
    fun evictAll() {
        synchronized(this) {
            // Bumped before the busy check, so a build that is mid-load sees every evictAll,
            // whether it ran or was deferred.
            evictions++
        }
        if (gate.isBusy()) {
            synchronized(this) {
                // An engine that is only being built counts too: [build] is about to hand it out.
                if (engines.isNotEmpty() || building.isNotEmpty()) {
                    evictionPending = true
                    log("[litert] eviction deferred until the turn ends")
                }
            }
            return
        }
        evictNow()
    }

    /**
     * Drops every resident engine's `kept` conversations, unless a generation is running — then it
     * waits for it, through [afterTurn].
     */
    fun forgetKeptConversations() {
        if (gate.isBusy()) {
            synchronized(this) {
                forgetPending = true
            }
            log("[litert] dropping kept conversations after the turn")
            return
        }
        forgetNow()
    }

    /**
     * Drops every resident engine's `kept` conversations now, leaving the engines resident.
     * [forgetKeptConversations] is the safe entry point; [afterTurn] runs this one.
     */
    private fun forgetNow() {
        // The list is copied under the lock; dropKept then runs outside it.
        val resident = synchronized(this) { engines.values.toList() }
        for (handle in resident) runCatching { handle.dropKept() }
        if (resident.isNotEmpty()) log("[litert] kept conversations dropped")
    }

    /**
     * Runs eviction work deferred while a generation was running: an [evictAll] that fired
     * mid-turn closes; otherwise a pending forget drops kept conversations. The owning
     * generation calls this when its turn ends.
     */
    fun afterTurn() {
        // Both flags are read and cleared in one lock, so each deferred action runs once. A
        // pending close wins over a pending forget, since closed engines hold nothing to forget.
        val (closePending, forgetPending) = synchronized(this) {
            val flags = evictionPending to this.forgetPending
            evictionPending = false
            this.forgetPending = false
            flags
        }
        if (closePending) evictNow()
        else if (forgetPending) forgetNow()
    }

    /** Closes everything now, unconditionally. */
    private fun evictNow() {
        synchronized(this) {
            if (engines.isEmpty()) return
            log("[litert] releasing ${engines.size} engine(s)")
            // runCatching keeps one failing close from stopping the rest. The map is cleared
            // either way.
            for (handle in engines.values) runCatching { handle.close() }
            engines.clear()
            publish()
        }
    }

    /** Re-derives residency from the engines actually resident. Call after changing [engines]. */
    private fun publish() {
        // Residency sees paths only, so two keys that share a path collapse into one entry.
        residency.update(engines.keys.map { it.path }.toSet())
    }

    /**
     * Returns a loaded engine, building it if absent.
     *
     * A resident engine is reused only if its [LocalEngineHandle.sees] serves [vision]. The same
     * check applies to an engine another caller is building; a caller it can't serve takes a
     * second pass through [engine].
     */
    @Throws(LocalInferenceError.ModelNotDownloaded::class)
    suspend fun engine(
        path: String,
        contextTokens: Int,
        sizeMB: Int,
        headroomMB: Int,
        requireNpu: Boolean = false,
        vision: Boolean = false,
    ): LocalEngineHandle {
        val key = Key(path, contextTokens)
        val (deferred, owner) = synchronized(this) {
            engines[key]?.let { if (residentServes(it.sees, vision)) return it }
            val existing = building[key]
            if (existing != null) existing to false
            else CompletableDeferred<LocalEngineHandle>().let { building[key] = it; it to true }
        }
        if (owner) {
            // The cast holds because owner is true only when this call created the
            // CompletableDeferred.
            val completer = deferred as CompletableDeferred<LocalEngineHandle>
            try {
                // Serialized against other builds only. Resident engines are untouched while waiting; they stay loaded until
                // the instant before this build opens the next one.
                val handle = buildLock.withLock {
                    build(key, path, contextTokens, sizeMB, headroomMB, requireNpu, vision)
                }
                completer.complete(handle)
                return handle
            } catch (e: Throwable) {
                completer.completeExceptionally(e)
                throw e
            } finally {
                // Removed on success and on failure alike, so after a failed build the next caller
                // starts a fresh one. Waiters already got the failure through
                // completeExceptionally.
                synchronized(this) { building.remove(key) }
            }
        }

        // A waiter the builder's engine can't serve calls engine again. That engine is now
        // resident under the same key, so the new build evicts it first.
        val handle = deferred.await()
        // The builder's engine can't serve this turn; ask again.
        return if (residentServes(handle.sees, vision)) handle
        else engine(path, contextTokens, sizeMB, headroomMB, requireNpu, vision)
    }

    // One build at a time across all keys, so two loads never overlap in memory.
    private val buildLock = Mutex()

    @Throws(LocalInferenceError.ModelNotDownloaded::class)
    private suspend fun build(
        key: Key,
        path: String,
        contextTokens: Int,
        sizeMB: Int,
        headroomMB: Int,
        requireNpu: Boolean,
        vision: Boolean,
    ): LocalEngineHandle {
        if (!fileExists(path)) throw LocalInferenceError.ModelNotDownloaded(File(path).name)

        // Release whatever is resident first: there is no room for two.
        synchronized(this) {
            for (other in engines.keys.toList()) {
                log("[litert] evicting ${File(other.path).name}" +
                    (if (other == key) " (text-only; this turn has an image)" else "") + " to make room")
                engines.remove(other)?.let { runCatching { it.close() } }
            }
            publish()
        }

        // Checked only after the resident engine is released, so its freed memory counts. For
        // example, sizeMB 3000 plus headroomMB 500 checks 3500.
        memoryCheck(sizeMB + headroomMB)

        // Counted so an evictAll that runs while the engine loads can be detected afterwards.
        val evictionsAtStart = synchronized(this) { evictions }
        val beganLoading = nowMs()
        val handle = factory.open(path, contextTokens, requireNpu, vision)
        // Times factory.open only. This is the figure passed to recordLoad.
        val wait = nowMs() - beganLoading
        log("[litert] engine ready in ${wait}ms")
        val kept = synchronized(this) {
            // Evicted mid-load with nothing generating: the fresh engine is closed and the caller
            // gets a CancellationException. If a generation is running, the engine is kept and the
            // close is deferred to afterTurn.
            if (evictions != evictionsAtStart && !gate.isBusy()) {
                // Evicted while loading and nothing is generating: don't keep it.
                false
            } else {
                // Evicted while a generation runs: keep it and leave the eviction to afterTurn.
                if (evictions != evictionsAtStart) evictionPending = true
                engines[key] = handle
                residency.recordLoad(path, wait)
                publish()
                true
            }
        }
        if (kept) return handle
        runCatching { handle.close() }
        log("[litert] evicted while loading — not kept")
        // Cancellation, not a model failure.
        throw CancellationException("the engine was evicted while it loaded")
    }
}
