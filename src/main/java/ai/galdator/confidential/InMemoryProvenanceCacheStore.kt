/*
 * Keeps the provenance cache in memory: load returns the map last passed to save, or an empty map
 * before any save.
 */
package ai.galdator.confidential

/**
 * In-memory [ProvenanceCacheStore].
 */
class InMemoryProvenanceCacheStore : ProvenanceCacheStore {
    private var cache: Map<String, List<String>> = emptyMap()

    override fun load(): Map<String, List<String>> = cache

    override fun save(cache: Map<String, List<String>>) {
        this.cache = cache
    }
}
