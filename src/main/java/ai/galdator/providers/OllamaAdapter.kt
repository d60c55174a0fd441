package ai.galdator.providers

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.serialization.json.Json

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Stream `POST /api/pull`, yielding decoded progress lines until the stream ends. */
fun OllamaAdapter.pullModel(
    ref: String,
    baseUrl: String,
    client: OkHttpClient = GaldatorHttp.client(),
): Flow<OllamaPullProgress> = flow {
    val body = Json.encodeToString(
        OllamaPullRequest.serializer(), OllamaPullRequest(ref),
    )
    val request = Request.Builder()
        .url("${rootUrl(baseUrl)}/api/pull")
        .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
        .build()
    // Reads may wait up to ten minutes; the call as a whole has no time limit.
    val pullClient = client.newBuilder()
        .readTimeout(600, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.SECONDS)
        .build()
    val response = pullClient.newCall(request).execute()
    response.use {
        val responseBody = response.body
        if (response.code >= 400) {
            // The raw body becomes the message. An empty body falls back to the HTTP-status text.
            throw OllamaPullException(response.code, responseBody.string())
        }
        val source = responseBody.source()
        while (true) {
            // Checked once per line, so cancellation stops the loop between lines. A read that is
            // already blocked still waits for data or the ten-minute read timeout.
            currentCoroutineContext().ensureActive()
            val line = source.readUtf8Line() ?: break
            OllamaAdapter.parsePullLine(line)?.let { emit(it) }
        }
    }
}.flowOn(Dispatchers.IO)

/**
 * Parse one NDJSON line of a pull stream.
 *
 * Blank lines and malformed JSON are skipped; an `error` line throws
 * [OllamaPullException]; valid lines become an [OllamaPullProgress].
 */
internal fun OllamaAdapter.parsePullLine(raw: String): OllamaPullProgress? {
    // Strips a trailing carriage return so CRLF lines parse the same as LF lines.
    val line = raw.trimEnd('\r')
    if (line.isBlank()) return null
    val progress = runCatching {
        json.decodeFromString(OllamaPullProgress.serializer(), line)
    }.getOrNull() ?: return null
    // The HTTP status already succeeded, so an error sent mid-stream is reported as 200.
    progress.error?.let { throw OllamaPullException(200, it) }
    return progress
}
