package ai.galdator.providers

import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * App-scoped registry of Ollama model pulls. Each pull runs in [scope] and
 * surfaces as a [Download] row in [downloads]. If the progress stream drops
 * or throws, the pull is restarted from the source after a short delay,
 * until it reports success or fails eight sessions in a row without moving
 * the completed-byte counter.
 */
class OllamaDownloadCenter(
    private val scope: CoroutineScope,
    private val pull: (String, String) -> Flow<OllamaPullProgress> = { r, b ->
        OllamaAdapter.pullModel(r, b)
    },
    /**
     * Backoff before restarting a dropped stream.
     */
    private val reconnectDelayMs: Long = 2000,
) {
    data class Download(
        val id: String,
        val baseUrl: String,
        val status: String,
        val fraction: Double? = null,
        val bytes: String? = null,
        val phase: Phase = Phase.Active
    ) {
        sealed interface Phase {
            data object Active : Phase
            data object Reconnecting : Phase
            data object Done : Phase
            data class Failed(val message: String) : Phase
        }

        val isFinished: Boolean get() = phase == Phase.Done || phase is Phase.Failed
    }

    sealed class PullFailure {
        data object NoSuchModel : PullFailure()
        data object HuggingFaceRepoUnavailable : PullFailure()
        data object Gated : PullFailure()
        data class SourceRefused(val code: String?) : PullFailure()
        data class Other(val raw: String) : PullFailure()

        val message: String
            get() = when (this) {
                NoSuchModel -> "galdator couldn't find that model. open ollama.com or hugging face, find the model, and copy the link from its page."
                HuggingFaceRepoUnavailable -> "hugging face doesn't have that repo, or it isn't a gguf repo. open the repo page and copy its link — ollama can only pull gguf."
                Gated -> "that repo is gated. accept its licence on hugging face first, then try again."
                // An empty message or a bare status code: show the code, if any, instead of the raw text.
                is SourceRefused -> "the server couldn't fetch this model from its source" + (code?.let { " ($it)" } ?: "") + ". the repo may be gated, split into multiple files, or not ollama-compatible."
                is Other -> raw
            }

        val hint: String?
            get() = when (this) {
                NoSuchModel -> "the link has to come from the model's own page — a search or a list page won't work."
                HuggingFaceRepoUnavailable, is SourceRefused -> "a specific quant can help — e.g. append `:Q4_K_M` to the ref — or pick a different model above."
                Gated, is Other -> null
            }
    }

    private val _downloads = MutableStateFlow<List<Download>>(emptyList())
    val downloads: StateFlow<List<Download>> get() = _downloads
    val inProgress: List<Download>
        get() = _downloads.value.filter { it.phase == Download.Phase.Active || it.phase == Download.Phase.Reconnecting }

    private val tasks = HashMap<String, Job>()

    fun download(ref: String): Download? = _downloads.value.firstOrNull { it.id == ref }

    // Checks tasks, not rows, so finished, failed or seeded rows report false.
    fun isDownloading(ref: String): Boolean = tasks[OllamaAdapter.normalizePullRef(ref)] != null

    fun start(rawRef: String, baseUrl: String) {
        val ref = OllamaAdapter.normalizePullRef(rawRef)
        // Deduplicates on the normalized ref, so two spellings of one model share a row and a
        // task. Refs that normalize to empty are ignored.
        if (ref.isEmpty() || tasks[ref] != null) return
        upsert(Download(ref, baseUrl, "starting…"))
        tasks[ref] = scope.launch { run(ref, baseUrl) }
    }

    fun cancel(rawRef: String) {
        val ref = OllamaAdapter.normalizePullRef(rawRef)
        tasks.remove(ref)?.cancel()
        _downloads.update { it.filterNot { d -> d.id == ref } }
    }

    /** Drop a finished (done/failed) row from the in-list surface — in-progress is cancel(). */
    fun dismiss(ref: String) {
        // In-progress rows are left alone here; removing them is cancel()'s job.
        _downloads.update { it.filterNot { d -> d.id == ref && d.isFinished } }
    }

    /**
     * Drives [pull] until it reports success, restarting whenever the stream
     * ends or throws. After eight consecutive sessions that didn't move the
     * completed-byte counter, the last error is surfaced and the pull fails.
     */
    private suspend fun run(ref: String, baseUrl: String) {
        var lastError: String? = null
        var sessionsWithoutProgress = 0
        // Starts below zero so a first report of 0 completed bytes still counts as progress. It is
        // kept across sessions, so a restart that only repeats bytes already seen does not reset
        // the counter.
        var lastCompleted = -1L
        while (coroutineContext.isActive) {
            var sawProgress = false
            var reportedSuccess = false
            try {
                // takeWhile stops at the first success event, so that event never reaches
                // updateProgress; the predicate records it in reportedSuccess so the loop can tell
                // success apart from a stream that just ended.
                pull(ref, baseUrl).takeWhile { !it.isSuccess.also { s -> if (s) reportedSuccess = true } }
                    .collect { event ->
                        val completed = event.completed
                        if (completed != null && completed > lastCompleted) {
                            lastCompleted = completed
                            sawProgress = true
                            sessionsWithoutProgress = 0
                        }
                        updateProgress(ref, event)
                    }
            } catch (e: CancellationException) {
                // Cancellation from cancel() must escape the loop; caught as an ordinary
                // Exception, it would be retried as a dropped stream.
                throw e
            } catch (e: Exception) {
                // A session that ends without throwing leaves this unchanged, so the failure
                // message can come from an earlier session. If no session ever threw, it stays
                // null and shows as SourceRefused with no code.
                lastError = e.message
            }
            if (reportedSuccess) {
                finish(ref)
                return
            }
            if (!sawProgress) {
                // Only a session without progress counts; any session that moves the counter has
                // already reset this to zero at the collect step.
                sessionsWithoutProgress++
                if (sessionsWithoutProgress >= 8) {
                    markFailed(ref, friendlyPullError(lastError))
                    return
                }
            }
            markReconnecting(ref)
            delay(reconnectDelayMs)
        }
    }

    // Replaces a row with the same id in place, so restarting a failed or done ref reuses its
    // position in the list.
    private fun upsert(d: Download) {
        _downloads.update { cur ->
            if (cur.any { it.id == d.id }) cur.map { if (it.id == d.id) d else it } else cur + d
        }
    }

    private fun mutate(ref: String, body: (Download) -> Download) {
        // Does nothing if the row is gone, for example after cancel().
        _downloads.update { cur -> cur.map { if (it.id == ref) body(it) else it } }
    }

    internal fun updateProgress(ref: String, p: OllamaPullProgress) {
        mutate(ref) {
            it.copy(
                status = p.status ?: "downloading…",
                fraction = p.fractionCompleted,
                bytes = byteLabel(p.completed, p.total),
                phase = Download.Phase.Active
            )
        }
    }

    private fun markReconnecting(ref: String) {
        mutate(ref) { it.copy(status = "reconnecting…", phase = Download.Phase.Reconnecting) }
    }

    private fun markFailed(ref: String, msg: String) {
        // Removing the task lets start() launch this ref again while the failed row stays visible
        // until dismissed or restarted.
        tasks.remove(ref)
        mutate(ref) { it.copy(status = "failed", phase = Download.Phase.Failed(msg)) }
    }

    private fun finish(ref: String) {
        tasks.remove(ref)
        mutate(ref) { it.copy(status = "ready", fraction = 1.0, phase = Download.Phase.Done) }
    }

    companion object {
        fun byteLabel(completed: Long?, total: Long?): String? {
            // Decimal gigabytes, with Locale.US so the separator is always a dot. For example,
            // 1_500_000_000 of 4_000_000_000 gives "1.5 / 4.0 gb". A missing or non-positive total
            // gives null.
            fun gb(bytes: Long): String = "%.1f".format(Locale.US, bytes / 1_000_000_000.0)

            if (total == null || total <= 0) return null
            val parts = if (completed == null) gb(total) else "${gb(completed)} / ${gb(total)}"
            return "$parts gb"
        }

        // A bare three-digit status code, optionally followed by a colon (e.g. "422" or "422:").
        private val terseCode = Regex("^\\d{3}:?$")

        /** Maps a raw pull error message to the kind of failure it describes. */
        fun classifyPullError(raw: String?): PullFailure {
            val trimmed = (raw ?: "").trim()
            val msg = trimmed.lowercase()
            // This runs before the substring checks, so a bare "404" or "403:" becomes
            // SourceRefused("404") or SourceRefused("403") rather than NoSuchModel or Gated. An
            // empty message gives SourceRefused(null).
            if (trimmed.isEmpty() || terseCode.matches(trimmed)) {
                return PullFailure.SourceRefused(trimmed.takeIf { it.isNotEmpty() }?.replace(":", ""))
            }
            // The Hugging Face realm couldn't serve this repo, or the source redirected to another host.
            if (msg.contains("realm host") ||
                msg.contains("does not match original host")
            ) {
                return PullFailure.HuggingFaceRepoUnavailable
            }
            if (msg.contains("manifest unknown") || msg.contains("model not found") || msg.contains("404") ||
                msg.contains("file does not exist")
            ) {
                return PullFailure.NoSuchModel
            }
            if (msg.contains("gated") || msg.contains("unauthorized") || msg.contains("403") || msg.contains("access denied")) {
                return PullFailure.Gated
            }
            return PullFailure.Other(trimmed)
        }

        fun friendlyPullError(raw: String?): String = classifyPullError(raw).message

        /**
         * A download center pre-seeded with [ds] and no live pull tasks.
         */
        fun seeded(scope: CoroutineScope, ds: List<Download>): OllamaDownloadCenter =
            OllamaDownloadCenter(scope).also { it._downloads.value = ds }
    }
}
