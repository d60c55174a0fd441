package ai.galdator.app

import ai.galdator.inference.BraveWebSearchTool
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Checks a search key with `verify` and holds the outcome for the settings UI. Every transition bumps `run` first, so a slow `verify`
 * call whose result arrives after the field has changed sees that `run` no longer matches and drops its result.
 */
internal class SearchKeyCheck(
    private val verify: suspend (String) -> BraveWebSearchTool.KeyCheckResult,
    private val onValid: () -> Unit,
) {
    var checking by mutableStateOf(false)
        private set
    var result by mutableStateOf<BraveWebSearchTool.KeyCheckResult?>(null)
        private set
    private var run = 0

    /** The field's being edited: bump `run` (invalidating any in-flight `commit`) and clear everything. */
    fun edited() {
        run++
        result = null
        checking = false
    }

    /** Checks [key] with `verify` and shows the verdict unless the field changed meanwhile; a valid key calls `onValid`. An empty key
        just clears the state without a check. */
    suspend fun commit(key: String) {
        // Pre-increment so this call owns a fresh run; any later edited() or commit() bumps run
        // and makes this call's verdict stale.
        val myRun = ++run
        result = null
        // An empty key never reaches verify and never calls onValid.
        if (key.isEmpty()) {
            checking = false
            return
        }
        checking = true
        val verdict = verify(key)
        // The field changed while verify was suspended, so the newer run owns checking and result;
        // onValid is not called either.
        if (myRun != run) return
        result = verdict
        checking = false
        if (verdict.kind == BraveWebSearchTool.KeyCheck.VALID) onValid()
    }
}
