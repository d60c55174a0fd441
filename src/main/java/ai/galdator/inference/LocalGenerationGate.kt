/*
 * Runs generation turns one at a time under a single mutex; isBusy reports whether a turn holds
 * it.
 */
package ai.galdator.inference

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LocalGenerationGate {
    private val mutex = Mutex()

    /**
     * The mutex isn't reentrant, so calling withTurn from inside a block suspends forever.
     */
    suspend fun <T> withTurn(block: suspend () -> T): T = mutex.withLock { block() }

    fun isBusy(): Boolean = mutex.isLocked

    companion object {
        val shared = LocalGenerationGate()
    }
}
