package ai.galdator.confidential

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * First-non-null-wins across [tasks] concurrently (any failure/null is a non-winner).
 * Returns the first non-null result, or null if all lose; the remaining tasks are cancelled.
 */
internal suspend fun firstSuccess(
    tasks: List<suspend () -> Any?>,
): Any? =
    coroutineScope {
        if (tasks.isEmpty()) return@coroutineScope null
        // One buffer slot per task, so every send returns at once even after the loop stops
        // receiving.
        val results = Channel<Any?>(tasks.size)
        val jobs =
            tasks.map { task ->
                launch {
                    val value =
                        try {
                            task()
                        } catch (_: Exception) {
                            null
                        }
                    results.send(value)
                }
            }
        var winner: Any? = null
        // Each task sends exactly once, so at most tasks.size receives drain all results and never
        // wait forever.
        for (attempt in 0 until tasks.size) {
            val value = results.receive()
            if (value != null) {
                winner = value
                break
            }
        }
        // A winner (or "no success") was determined: stop whatever is still running.
        jobs.forEach { it.cancel() }
        winner
    }
