package ai.galdator.confidential

/** Storage for the provenance cache: a map of key → list of digests. */
interface ProvenanceCacheStore {
    /** Loads the stored cache. */
    fun load(): Map<String, List<String>>

    /** Saves a snapshot of the full cache. */
    fun save(cache: Map<String, List<String>>)
}
