/*
 * Keeps the set of resident model files as an observable state flow and remembers the latest
 * recorded load with its duration; a shared instance lives in the companion.
 */
package ai.galdator.inference

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class LocalEngineResidency {
    data class Load(
        val file: String,
        val tookMs: Long,
    )

    @Volatile var lastLoad: Load? = null
        private set

    private val _resident = MutableStateFlow<Set<String>>(emptySet())
    val resident: StateFlow<Set<String>> get() = _resident

    fun isResident(file: String): Boolean = file in _resident.value

    /**
     * The given set replaces the whole set, so callers pass every resident file, not only
     * additions.
     */
    fun update(files: Set<String>) { _resident.value = files }

    fun recordLoad(
        file: String,
        tookMs: Long,
    ) {
        lastLoad = Load(file, tookMs)
    }

    companion object {
        val shared = LocalEngineResidency()
    }
}
