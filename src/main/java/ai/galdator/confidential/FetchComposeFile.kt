package ai.galdator.confidential

import java.util.concurrent.CancellationException
import kotlin.text.Charsets

/**
 * One compose-file fetch behind the shared per-refresh origin budget. A 200 is resolved to the file's
 * SHA-256 digest and its service names, persisted in the cache under `composefile2:commit/file`; the
 * raw body is also kept in `composeBodies`. A 404 is [ComposeFileFetch.NotFound]; any other status or
 * error is [ComposeFileFetch.Failed] and nothing is cached.
 */
internal suspend fun ProvenanceService.fetchComposeFileBlock(commit: String, file: String, budget: FetchBudget): ComposeFileFetch {
    val id = "composefile2:$commit/$file"
    cache.load()[id]?.takeIf { it.isNotEmpty() }?.let { return ComposeFileFetch.Digest(it[0], it.drop(1)) }
    if (!budget.take()) return ComposeFileFetch.Failed
    return try {
        val response = http.get(ComposeFiles.url(commit, file), emptyMap())
        when (response.status) {
            200 -> {
                composeBodies["$commit/$file"] = response.body // reused by fetchComposeBody
                val digest = ProvenanceService.sha256Hex(response.body)
                val services = DeployLog.serviceNames(response.body.toString(Charsets.UTF_8))
                cache.save(cache.load() + (id to (listOf(digest) + services)))
                ComposeFileFetch.Digest(digest, services)
            }
            404 -> ComposeFileFetch.NotFound
            else -> ComposeFileFetch.Failed // not cached
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ComposeFileFetch.Failed // not cached
    }
}
