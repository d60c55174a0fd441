package ai.galdator.confidential

import java.util.concurrent.CancellationException
import kotlin.text.Charsets

/**
 * Body of [source] as UTF-8 text. The raw bytes are fetched once per `commit/file` behind the shared
 * origin budget and kept in `composeBodies`; only a 200 is cached. When [DeployLog.Source.fileSha256]
 * is set, the bytes must hash to it (case-insensitive).
 * Null = budget exhausted, non-200, fetch error, or digest mismatch.
 */
internal suspend fun ProvenanceService.fetchComposeBodyBlock(source: DeployLog.Source, budget: FetchBudget): String? {
    val key = "${source.commit}/${source.file}"
    val body = composeBodies[key] ?: try {
        if (!budget.take()) return null // origin budget exhausted
        val response = http.get(ComposeFiles.url(source.commit, source.file), emptyMap())
        if (response.status != 200) return null // not cached
        response.body.also { composeBodies[key] = it }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        return null // not cached
    }
    if (source.fileSha256.isNotEmpty() && !ProvenanceService.sha256Hex(body).equals(source.fileSha256, true)) return null
    return body.toString(Charsets.UTF_8)
}
