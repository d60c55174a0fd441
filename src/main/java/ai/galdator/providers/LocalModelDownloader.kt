package ai.galdator.providers

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient
import okhttp3.Request

class LocalModelDownloader(
    private val scope: CoroutineScope,
    private val storage: LocalModelStorage,
    private val fetch: suspend (url: String, into: File, onProgress: (Double) -> Unit) -> Int = Companion::liveFetch,
    private val log: (String) -> Unit = {},
    /** Device signal: true while the device is on mobile data. Default false = never parks. */
    private val onMobileData: StateFlow<Boolean> = MutableStateFlow(false),
) {
    data class Job(
        val id: String,
        val fraction: Double,
        val model: LocalModel,
        /** this job's allowance; the later request's policy wins */
        val network: DownloadNetwork = DownloadNetwork.ANY,
        /** waiting for wi-fi — observable, never the word "failed" */
        val parked: Boolean = false,
    )

    private val _jobs = MutableStateFlow<Map<String, Job>>(emptyMap())

    val jobs: StateFlow<Map<String, Job>> get() = _jobs

    // Failures are reloaded from storage at construction, so a failure banner survives a restart.
    private val _failures = MutableStateFlow<Map<String, String>>(storage.savedFailures())
    val failures: StateFlow<Map<String, String>> get() = _failures

    private fun recordFailure(id: String, message: String) {
        _failures.update { it + (id to message) }
        storage.saveFailure(message, id)
    }

    private fun forgetFailure(id: String) {
        _failures.update { it - id }
        storage.clearFailure(id)
    }

    // Guarded by this instance's monitor. start() locks it explicitly, while cancel() and finish()
    // are @Synchronized on the same object.
    private val tasks = HashMap<String, kotlinx.coroutines.Job>()

    /** Called when a job completes and the model is verified as installed. */
    var onInstalled: ((LocalModel) -> Unit)? = null

    // A parked job still counts as downloading, because it stays in the map.
    fun isDownloading(repoID: String): Boolean = _jobs.value.containsKey(repoID)

    fun progress(repoID: String): Double? = _jobs.value[repoID]?.fraction

    fun failure(repoID: String): String? = _failures.value[repoID]

    fun start(
        model: LocalModel,
        npu: NpuBundle? = null,
        network: DownloadNetwork = DownloadNetwork.ANY,
    ) {
        synchronized(this) {
            if (tasks.containsKey(model.id)) {
                // Already downloading — don't stack a second transfer, but DO adopt the later
                // policy: a later ANY request must lift a running wifi-only park, never be swallowed.
                val existing = _jobs.value[model.id] ?: return
                if (existing.network != network) {
                    _jobs.update { it + (model.id to existing.copy(network = network)) }
                }
                return
            }
            // Cleared before the job entry appears, so the UI never shows both progress and an old
            // failure.
            forgetFailure(model.id) // a fresh attempt — never strand a stale failure banner
            _jobs.update { it + (model.id to Job(model.id, 0.0, model, network)) }
            tasks[model.id] = scope.launch {
                try {
                    // A sticky .part survives any failure, so the next Retry resumes where this
                    // one stopped instead of refetching everything.
                    val through: (Double) -> Unit = { fraction ->
                        _jobs.update { jobs ->
                            jobs[model.id]?.let { jobs + (model.id to it.copy(fraction = fraction)) } ?: jobs
                        }
                    }
                    // Park-and-resume: a wifi-only job found on mobile data parks here;
                    // wifi back = re-entry continues on the same .part; asked ANY mid-park = wake.
                    val mayRun = { _jobs.value[model.id]?.network ?: network }
                    do {
                        if (mayRun() == DownloadNetwork.WIFI_ONLY && onMobileData.value) {
                            setParked(model.id, true)
                            log("[local] ${model.id}: waiting for wi-fi")
                            // Resumes once the device leaves mobile data or a later start()
                            // switches this job to ANY, whichever comes first.
                            combine(onMobileData, _jobs) { off, jobs ->
                                !off || jobs[model.id]?.network == DownloadNetwork.ANY
                            }.first { it }
                            setParked(model.id, false)
                        }
                        // Race the transfer against the policy: dropping onto mobile data while
                        // wifi-only is in force cancels the transfer here (re-entry then parks).
                        val parked = coroutineScope {
                            val job = async { downloadBundle(model, npu, through) }
                            // The watcher only runs while the wifi-only policy applies.
                            val watch = if (mayRun() == DownloadNetwork.WIFI_ONLY) launch {
                                onMobileData.first { it }
                                // Policy is re-read after mobile data appears because a later ANY
                                // request may have been adopted while the transfer ran. In that
                                // case the transfer keeps going.
                                if (mayRun() == DownloadNetwork.WIFI_ONLY) {
                                    job.cancel()
                                }
                            } else null
                            // Cancelling only the async child leaves this scope active, which
                            // marks a policy park that loops back. If the whole download coroutine
                            // was cancelled, isActive is false and the exception is rethrown.
                            try { job.await(); false } catch (e: CancellationException) {
                                if (job.isCancelled && isActive) {
                                    true  // policy-park, not an error
                                } else throw e
                            } finally { watch?.cancel() }
                        }
                        // Policy-parked: loops back to this same .part — no data loss.
                    } while (parked)

                    // An NPU bundle is checked through its own installed state, not the plain
                    // model file.
                    val verified = npu?.let { storage.isInstalled(model, it) } ?: storage.isInstalled(model)
                    if (!verified) {
                        // The transfer finished without an error, yet the model isn't installed.
                        recordFailure(model.id, "The download finished but the model file is missing. Try again.")
                    } else {
                        onInstalled?.invoke(model)
                    }
                } catch (e: CancellationException) {
                    // user cancelled — not an error worth surfacing
                } catch (e: Exception) {
                    log("[local] download failed for ${model.id}: $e")
                    recordFailure(model.id, message(e))
                } finally {
                    // Runs on every exit path. Only the coroutine still registered for this id
                    // clears it, so a newer download under the same id stays tracked.
                    val self = coroutineContext[kotlinx.coroutines.Job]
                    synchronized(this@LocalModelDownloader) {
                        if (tasks[model.id] === self) finish(model.id)
                    }
                }
            }
        }
    }

    /** Download a model file from Hugging Face into local storage */
    private suspend fun downloadBundle(model: LocalModel, npu: NpuBundle?, onProgress: (Double) -> Unit) {
        val dest = npu?.let { storage.npuFile(model, it) } ?: storage.file(model)
        val file = npu?.fileName ?: model.fileName
        val revision = npu?.revision ?: model.revision
        // Precedence is the test override first, then the NPU bundle's hash, then the model's own.
        // An empty result skips verification.
        val expectedSha = shaOverride[model.id] ?: npu?.sha256 ?: model.sha256
        dest.parentFile?.mkdirs()
        val url = "${hostOverride ?: "https://huggingface.co"}/${model.id}/resolve/$revision/$file"
        // The .part sits beside dest in the same directory, so the rename below stays within one
        // directory.
        val part = File(dest.parentFile, "$file.part")
        try {
            val status = fetch(url, part, onProgress)
            if (status >= 400) throw LocalDownloadError("download failed (HTTP $status)")
            // Verify BEFORE the rename: the final filename becomes "installed" to
            // LocalModelStorage.isInstalled, and an unverified file must never be it.
            if (expectedSha.isEmpty()) {
                // An unverified download must never be silent.
                log("[local] ${model.id}: no checksum pinned for $file — downloaded unverified")
            } else {
                val actual = sha256OfFile(part)
                if (!actual.equals(expectedSha, ignoreCase = true)) {
                    log("[local] checksum mismatch for ${model.id}: expected $expectedSha, got $actual")
                    throw LocalDownloadError(
                        "The downloaded model failed its integrity check and was discarded.",
                        discardPartial = true,
                    )
                }
            }
            // The old file is removed first so the rename isn't blocked by an existing target. If
            // the rename still fails, the copy overwrites dest instead.
            dest.delete()
            if (!part.renameTo(dest)) {
                part.copyTo(dest, overwrite = true)
            }
            part.delete()
            onProgress(1.0)
        } catch (e: Throwable) {
            // Delete the partial only when it provably can't be resumed. A cancel or crash
            // must keep it — that's the whole point of the .part design.
            if (e is LocalDownloadError && e.discardPartial) part.delete()
            throw e
        }
    }

    /** Flip one job's parked indicator. */
    private fun setParked(id: String, parked: Boolean) {
        _jobs.update { jobs ->
            jobs[id]?.let { jobs + (id to it.copy(parked = parked)) } ?: jobs
        }
    }

    @Synchronized
    fun cancel(repoID: String) {
        tasks[repoID]?.cancel()
        finish(repoID)
    }

    fun clearFailure(repoID: String) = forgetFailure(repoID)

    @Synchronized
    private fun finish(repoID: String) {
        tasks.remove(repoID)
        _jobs.update { it - repoID }
    }

    companion object {
        /**
         * Tests/tooling only — never set in a shipping build. Replaces the Hugging Face host
         * that model files are fetched from.
         */
        @Volatile
        var hostOverride: String? = null

        /**
         * Tests/tooling only — swaps the pinned SHA-256 for the named model ids, so the wire
         * tests can prove a short read fails verification instead of landing a truncated file
         * at the install path.
         */
        @Volatile
        var shaOverride: Map<String, String> = emptyMap()

        /** One pooled client with a 60-second READ timeout: resume makes a dead connection
            cheap; only a stalled one ever costs read time. */
        private val client by lazy {
            // Lazy, so the client is built on the first real fetch only. An injected fetch never
            // builds it.
            GaldatorHttp.builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .build()
        }

        /** Stream [url] into [into], resuming from an existing [into] file when the server
            honours `Range`. Returns the final HTTP status.

            Appends only on `206`: a server that ignores the header answers `200` with the whole
            body, and appending that onto a partial would bank silent corruption. And `416` means
            the file is already whole (or the server disagrees) — deleting and re-requesting
            converges on either. Body reads sit on Dispatchers.IO. */
        suspend fun liveFetch(url: String, into: File, onProgress: (Double) -> Unit): Int =
            withContext(Dispatchers.IO) {
                // A .part left by an earlier attempt sets the resume offset. A missing file starts
                // from byte 0.
                var start = if (into.isFile) into.length() else 0L
                val request = Request.Builder().url(url).get()
                    .apply { if (start > 0) header("Range", "bytes=$start-") }
                    .build()
                client.newCall(request).execute().use { response ->
                    when {
                        // The retry always terminates after one extra request. With the file
                        // deleted, start is 0 and no Range header is sent, so a second 416 cannot
                        // occur.
                        response.code == 416 -> { into.delete(); liveFetch(url, into, onProgress) }
                        response.code >= 400 -> response.code
                        else -> {
                            val body = response.body
                            val resumed = response.code == 206
                            // Any non-206 success carries the whole body. Dropping start to 0 also
                            // makes copyWithProgress overwrite the .part instead of appending.
                            if (!resumed) start = 0
                            // Worked example: 40 MB already on disk and a 206 carrying 60 MB gives
                            // a total of 100 MB, so progress resumes at 0.4. An unknown length
                            // yields -1, and no progress is reported.
                            val total = if (body.contentLength() < 0) -1L
                                else body.contentLength() + start
                            // Once this coroutine is cancelled the copy stops and throws
                            // CancellationException, so the .part survives and the next Retry resumes.
                            val job = this.coroutineContext[kotlinx.coroutines.Job]
                            copyWithProgress(body.byteStream(), total, into, resumed, start, { job == null || job.isActive }, onProgress)
                            response.code
                        }
                    }
                }
            }

        /** Stream-copy with progress, one megabyte at a time. [keepGoing] is consulted once per
            chunk; when it turns false the copy stops with a CancellationException. */
        fun copyWithProgress(
            input: InputStream,
            total: Long,
            into: File,
            append: Boolean = false,
            alreadyHave: Long = 0L,
            keepGoing: () -> Boolean = { true },
            onProgress: (Double) -> Unit,
        ) {
            var copied = alreadyHave
            FileOutputStream(into, append).use { out ->
                val buffer = ByteArray(1 shl 20)
                // The loop ends only through the return at end of stream or the throw below. A
                // stopped copy therefore never looks like a finished one.
                while (keepGoing()) {
                    val read = input.read(buffer)
                    if (read < 0) return
                    out.write(buffer, 0, read)
                    copied += read
                    // An unknown total (-1) or zero total skips progress, which avoids dividing by
                    // it.
                    if (total > 0) onProgress(copied.toDouble() / total)
                }
                // The bytes written so far stay in the file, so the next attempt can resume from
                // them.
                throw CancellationException("download stopped")
            }
        }

        fun sha256OfFile(file: File, chunkSize: Int = 1 shl 20): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(chunkSize)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Produces 64 lowercase hex characters. The comparison against the pinned value
            // ignores case.
            return digest.digest().joinToString("") { "%02x".format(it) }
        }

        /** A short line a person can act on, instead of java.net.ProtocolException: unexpected end of stream. */
        fun message(e: Exception): String = when (e) {
            is LocalDownloadError -> e.message ?: "download failed"
            is UnknownHostException -> "No internet connection."
            is SocketTimeoutException -> "The download timed out. Try again."
            else -> if ("ENOSPC" in (e.message ?: "") || "No space left" in (e.message ?: ""))
                "Not enough free space on this device."
            else e.message ?: e.toString()
        }
    }
}
