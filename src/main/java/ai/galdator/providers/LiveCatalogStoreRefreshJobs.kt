package ai.galdator.providers

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Refresh several (provider, key) jobs concurrently and return each job's
 * models in the order of [jobs].
 */
suspend fun LiveCatalogStore.refreshAll(
    jobs: List<Pair<Provider, String>>,
    maxAgeMs: Long,
): List<List<KnownModel>?> = coroutineScope {
    // awaitAll returns results in job order; one failing refresh cancels the others and rethrows.
    jobs.map { (provider, key) ->
        async { refresh(provider, key, maxAgeMs) }
    }.awaitAll()
}
