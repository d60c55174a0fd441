package ai.galdator.inference

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.awaitCancellation

import okhttp3.Call

/**
 * Cancels the in-flight call when the coroutine is cancelled, unless
 * [finished] is already set.
 */
internal class CallWatcher(
    private val finished: AtomicBoolean,
    private val call: Call,
) {
    suspend fun watch() {
        try {
            awaitCancellation()
        } finally {
            // The flag is checked so a call that already finished is not cancelled on teardown.
            if (!finished.get()) call.cancel()
        }
    }
}
