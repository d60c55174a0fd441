package ai.galdator.ondevice

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Bound a synchronous blocking step with a wall-clock deadline.
 *
 * [kotlinx.coroutines.withTimeout] cannot cancel a thread that is blocked inside native code, so the call
 * has to be run on its own thread and abandoned when the deadline passes.
 *
 * The cost of abandoning is that the stuck thread still owns whatever it was allocating. The caller
 * releases that from the `abandoned` hook of [run] instead.
 */
internal object BlockingDeadline {
    /**
     * Runs [block] on a daemon thread and waits at most [timeoutMs].
     *
     * Returns the value, rethrows the failure the worker threw, or returns null when it did not finish in
     * time. When the worker finishes after the caller has given up it reports through [abandoned], run
     * exactly once, on the worker thread, or on the caller's when the caller is cancelled after the result
     * landed: the value on success, or the throwable on failure. A result that
     * lands late is never returned, so anything it holds must be released from there. The abandoned flag
     * and the completion are settled under one lock, so a result that lands as the deadline passes is
     * either returned or reported, never both and never neither.
     */
    suspend fun <T> run(
        timeoutMs: Long,
        block: () -> T,
        abandoned: (Result<T>) -> Unit,
    ): T? {
        // Written only under lock by this coroutine, read under lock by the worker, so the flag
        // and the completion settle together.
        var abandonedFlag = false
        val lock = Any()
        val deferred = CompletableDeferred<Result<T>>()
        Thread(
            {
                // Catches the failure so it reaches the caller through the deferred instead of
                // ending the thread.
                val outcome = runCatching(block)
                val late =
                    synchronized(lock) {
                        if (abandonedFlag) {
                            true
                        } else {
                            deferred.complete(outcome)
                            false
                        }
                    }
                if (late) {
                    abandoned(outcome)
                }
            },
            "galdator-blocking-load",
        ).apply {
            // A worker stuck in native code must not keep the process alive.
            isDaemon = true
            start()
        }
        // Null only on timeout. The deferred holds a Result, so a null value still arrives
        // non-null here.
        val done =
            try {
                withTimeoutOrNull(timeoutMs) { deferred.await() }
            } catch (e: CancellationException) {
                val unread =
                    synchronized(lock) {
                        abandonedFlag = true
                        if (deferred.isCompleted) deferred.getCompleted() else null
                    }
                unread?.let(abandoned)
                throw e
            }
        val settled =
            done ?: synchronized(lock) {
                // A result may land just after the timeout. Checking under the worker's lock
                // returns it, or the flag makes the worker report it.
                if (deferred.isCompleted) {
                    deferred.getCompleted()
                } else {
                    abandonedFlag = true
                    null
                }
            }
        return settled?.getOrThrow()
    }
}
