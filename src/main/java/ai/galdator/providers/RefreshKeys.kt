package ai.galdator.providers

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext

/**
 * Eager read of every key on [io], so the returned closure answers from a cached
 * value; a provider without a key reads as empty.
 */
suspend fun refreshKeys(
    providers: List<Provider>,
    io: CoroutineContext,
    read: (Provider) -> String,
): (Provider) -> String {
    val map = withContext(io) {
        providers.associate { it.id to read(it) }
    }
    // An id missing from the snapshot reads as empty. For duplicate ids, the last read wins.
    return { p -> map[p.id].orEmpty() }
}
