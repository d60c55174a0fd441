package ai.galdator.confidential

/** Persists the set of sealed model ids; null means none. */
interface SealedModelStore {
    /**
     * Null means no ids; SealedModels writes null, never an empty set.
     */
    fun read(): Set<String>?
    fun write(ids: Set<String>?)
}
