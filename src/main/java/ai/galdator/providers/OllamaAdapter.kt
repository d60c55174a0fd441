package ai.galdator.providers

import ai.galdator.providers.EndpointModelCatalog.FailureKind
import ai.galdator.providers.EndpointModelCatalog.ProbeResult
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Talks to an Ollama daemon through its native /api/ commands.
 */
object OllamaAdapter {

    internal val json = Json { ignoreUnknownKeys = true }
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()
    private val defaultClient by lazy { ai.galdator.providers.GaldatorHttp.client() }

    /**
     * The host behind an endpoint; the native /api/ commands hang off it.
     */
    fun rootUrl(from: String): String = EndpointModelCatalog.rootUrl(from)

    /**
     * True when the host answers Ollama's version command with a version
     * response.
     */
    suspend fun isOllama(
        baseUrl: String,
        client: OkHttpClient = defaultClient,
        timeoutMs: Long = 5_000,
    ): Boolean = withContext(Dispatchers.IO) {
        val root = rootUrl(baseUrl)
        val req = Request.Builder().url("$root/api/version").get().build()
        val c = client.newBuilder().callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build()
        val body = runCatching {
            c.newCall(req).execute().use { r -> if (!r.isSuccessful) return@withContext false
                r.body.string() }
        }.getOrNull() ?: return@withContext false
        runCatching { json.decodeFromString(OllamaVersionResponse.serializer(), body) }.isSuccess
    }

    /**
     * GET /api/tags; each model's details come from its own /api/show.
     */
    suspend fun listModels(
        baseUrl: String,
        client: OkHttpClient = defaultClient,
    ): ProbeResult = withContext(Dispatchers.IO) {
        val root = rootUrl(baseUrl)
        val req = Request.Builder().url("$root/api/tags").get().build()
        val c = client.newBuilder().callTimeout(12, TimeUnit.SECONDS).build()
        try {
            val (code, body) = c.newCall(req).execute().use { it.code to it.body.bytes() }
            interpretTags(code, body, root, c)
        } catch (e: ConnectException) {
            ProbeResult.Failed(FailureKind.NOTHING_LISTENING)
        } catch (e: UnknownHostException) {
            ProbeResult.Failed(FailureKind.NOTHING_LISTENING)
        } catch (e: java.net.SocketTimeoutException) {
            ProbeResult.Failed(FailureKind.NOTHING_LISTENING)
        } catch (e: javax.net.ssl.SSLException) {
            ProbeResult.Failed(FailureKind.HTTP_BLOCKED)
        } catch (e: Exception) {
            ProbeResult.Failed(FailureKind.OFFLINE)
        }
    }

    /**
     * Reading a /tags response. When a root and client are given,
     * capabilities are fetched per model from /api/show.
     */
    internal fun interpretTags(
        status: Int,
        body: ByteArray,
        root: String? = null,
        client: OkHttpClient? = null,
    ): ProbeResult {
        if (status != 200) return ProbeResult.Failed(FailureKind.BAD_RESPONSE)
        val parsed = runCatching {
            json.decodeFromString(OllamaTagsResponse.serializer(), body.decodeToString())
        }.getOrNull() ?: return ProbeResult.Failed(FailureKind.BAD_RESPONSE)
        // An empty list still means it's Ollama — connected, with nothing in yet.
        if (parsed.models.isEmpty()) return ProbeResult.Connected(emptyList())
        val models = parsed.models.map { model ->
            val meta = if (root != null && client != null) showMeta(model.name, root, client)
                       else OllamaModelMeta(null, "")
            KnownModel(
                id = model.name,
                displayName = model.name,
                vendor = model.details.family ?: "",
                price = "",
                contextWindow = meta.contextWindow,
                capabilities = meta.caps?.toCapabilitySet(),
                huggingFaceURL = huggingFaceURL(model.name),
                modelPageURL = libraryURL(model.name),
                quantization = meta.quantization,
                parameterSize = model.details.parameter_size,
            )
        }
        return ProbeResult.Connected(models)
    }

    /**
     * The capabilities /api/show reports for a model.
     */
    suspend fun capabilities(
        model: String,
        baseUrl: String,
        timeoutSeconds: Long = 4,
        client: OkHttpClient = defaultClient,
    ): ModelCapabilities? = withContext(Dispatchers.IO) {
        val root = rootUrl(baseUrl)
        showMeta(model, root, client, timeoutSeconds).caps
    }

    /**
     * What /api/show says about one model: its capabilities, a label for its
     * context window, and its quantization.
     */
    data class OllamaModelMeta(
        val caps: ModelCapabilities?,
        val contextWindow: String,
        val quantization: String? = null,
    )

    /**
     * One /api/show call for a model; any failure gives an empty meta.
     */
    private fun showMeta(model: String, root: String, client: OkHttpClient, timeoutSeconds: Long = 10): OllamaModelMeta {
        val showReq = Request.Builder().url("$root/api/show")
            .post(json.encodeToString(OllamaShowRequest.serializer(), OllamaShowRequest(model)).toRequestBody(jsonMedia))
            .build()
        val c = client.newBuilder().callTimeout(timeoutSeconds, TimeUnit.SECONDS).build()
        val body = runCatching {
            c.newCall(showReq).execute().use { resp ->
                if (!resp.isSuccessful) return OllamaModelMeta(null, "")
                resp.body.bytes()
            }
        }.getOrNull() ?: return OllamaModelMeta(null, "")
        val root = runCatching { kotlinx.serialization.json.Json.parseToJsonElement(body.decodeToString()).jsonObject }
            .getOrNull() ?: return OllamaModelMeta(null, "")
        val names = root["capabilities"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
        val caps = ModelCapabilities.fromOllama(names)
        val details = root["details"] as? kotlinx.serialization.json.JsonObject
        val quant = (details?.get("quantization_level") as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull
        val info = root["model_info"] as? kotlinx.serialization.json.JsonObject
        // The context length arrives architecture-prefixed ("llama.context_length").
        val ctx = info?.entries?.firstOrNull { it.key.endsWith(".context_length") }
            ?.let { (it.value as? kotlinx.serialization.json.JsonPrimitive)?.longOrNull?.toInt() }
        return OllamaModelMeta(
            caps,
            listOfNotNull(
                ModelCatalog.localContextLabel(ctx),
                quant,
            ).filter { it.isNotEmpty() }.joinToString(""),
            quant,
        )
    }

    /**
     * The ollama.com library page for a plain library name; null for an
     * empty or namespaced name.
     */
    fun libraryURL(forOllamaName: String): String? {
        val name = forOllamaName.split(' ').first()
        if (name.isEmpty() || name.contains('/')) return null
        return "https://ollama.com/library/$name"
    }

    /**
     * The Hugging Face page for a name that carries a repo path.
     */
    fun huggingFaceURL(forOllamaName: String): String? {
        val name = forOllamaName.split(' ').first()
        val lower = name.lowercase()
        for (prefix in listOf("", "huggingface.co/")) {
            if (lower.startsWith(prefix)) {
                val rest = name.drop(prefix.length)
                return if (rest.contains('/')) "https://huggingface.co/$rest" else null
            }
        }
        return null
    }

    /**
     * GET /api/ps — the names of the models the daemon has loaded. Any
     * failure lands here as an empty set.
     */
    suspend fun loadedModels(baseUrl: String, client: OkHttpClient = defaultClient): Set<String> =
        withContext(Dispatchers.IO) {
            val req = Request.Builder().url("${rootUrl(baseUrl)}/api/ps").get().build()
            val c = client.newBuilder().callTimeout(6, TimeUnit.SECONDS).build()
            val body = runCatching {
                c.newCall(req)
                    .execute().use { r -> if (!r.isSuccessful) return@withContext emptySet()
                        r.body.string() }
            }.getOrNull() ?: return@withContext emptySet()
            val root = runCatching {
                Json.parseToJsonElement(body).jsonObject
            }.getOrNull() ?: return@withContext emptySet()
            val models = root["models"]?.jsonArray ?: return@withContext emptySet()
            models.mapNotNull {
                (it as? JsonObject)?.get("name")?.jsonPrimitive?.contentOrNull
            }.toSet()
        }

    /**
     * /api/generate with only a model name, which makes the daemon load it.
     * A failure here is quiet.
     */
    suspend fun warmUp(baseUrl: String, model: String, client: OkHttpClient = defaultClient) {
        withContext(Dispatchers.IO) {
            val body = kotlinx.serialization.json.Json.encodeToString(
                kotlinx.serialization.json.JsonObject.serializer(),
                kotlinx.serialization.json.JsonObject(mapOf("model" to kotlinx.serialization.json.JsonPrimitive(model))),
            )
            val req = Request.Builder().url("${rootUrl(baseUrl)}/api/generate")
                .post(body.toRequestBody(jsonMedia)).build()
            val c = client.newBuilder().callTimeout(120, java.util.concurrent.TimeUnit.SECONDS).build()
            // Nothing is read; the call completing is what loads the model.
            runCatching {
                c.newCall(req).execute().close()
            }
        }
    }

    /**
     * Lowercased, with ":latest" added when the name carries no tag or digest.
     */
    private fun installedMatchTagged(s: String): String {
        val t = s.trim().lowercase()
        if (t.isEmpty()) return t
        return if (t.contains('@') || t.split('/').last().contains(':')) t else "$t:latest"
    }

    /**
     * The installed name that refers to the same model as ref, with both
     * sides compared after normalizing and tagging.
     */
    fun installedMatch(ref: String, installed: List<String>): String? {
        val wanted = installedMatchTagged(normalizePullRef(ref))
        if (wanted.isEmpty()) return null
        return installed.firstOrNull { installedMatchTagged(it) == wanted }
    }

    /**
     * Why a pasted link can't be used as a model reference, or null when it
     * looks usable or isn't a link at all.
     */
    fun refProblem(raw: String): String? {
        val s = raw.trim()
        if (s.isEmpty()) return null
        val u = asLink(s) ?: return null
        val scheme = u.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") {
            return "only http and https links work here."
        }
        val host = u.host?.lowercase() ?: return "that link has no address in it."
        val seg = u.path.split('/').filter { it.isNotEmpty() }
        return when (host) {
            "ollama.com", "www.ollama.com" -> when {
                seg.firstOrNull() == "search" || seg.isEmpty() ->
                    "that's ollama's search page. open a model from it, then copy that link."
                seg == listOf("library") ->
                    "that's ollama's library index. open one model, then copy its link."
                else -> null // /library/<name>, /<user>/<name>: real model pages
            }
            "huggingface.co", "www.huggingface.co", "hf.co" -> when {
                seg.firstOrNull() == "models" || seg.isEmpty() ->
                    "that's hugging face's model list. open a repo, then copy its link."
                seg.firstOrNull() in setOf("datasets", "spaces", "docs", "blog", "papers") ->
                    "that's a hugging face ${seg.first()} page, not a model repo."
                seg.size < 2 -> "that link is missing the repo — a model page looks like huggingface.co/user/repo."
                else -> null
            }
            else -> "that link isn't from ollama.com or hugging face. open " +
                "the model's page on one of those and copy the link from there."
        }
    }

    /**
     * Reads s as a link: as written when it has "://", as a placeholder URI
     * when it starts with one of the listed non-web schemes, with "https://"
     * added when it starts with a known host; otherwise null.
     */
    private fun asLink(s: String): URI? {
        val known = setOf("ollama.com", "", "huggingface.co", "www.huggingface.co", "")
        return when {
            "://" in s -> runCatching { URI(s) }.getOrNull()
            // These schemes are not model links; the placeholder keeps the
            // scheme so it is rejected.
            s.lowercase().let { lc ->
                listOf("javascript:", "data:", "mailto:",
                       "blob:", "about:").any { lc.startsWith(it) }
            } -> {
                val lc = s.lowercase()
                val scheme = listOf("javascript:", "data:", "mailto:",
                    "blob:", "about:").first { lc.startsWith(it) }
                runCatching { URI(scheme + "//placeholder") }.getOrNull()
                    ?: URI("about:blank")
            }
            s.split('/', limit = 2).first().lowercase() in known ->
                runCatching { URI("https://$s") }.getOrNull()
            else -> null // no scheme and no known host: nothing to judge
        }
    }

    /**
     * DELETE /api/delete. A non-2xx answer throws OllamaPullException with
     * the response body.
     */
    suspend fun deleteModel(id: String, baseUrl: String, client: OkHttpClient = defaultClient) =
        withContext(Dispatchers.IO) {
            val body = kotlinx.serialization.json.Json.encodeToString(
                kotlinx.serialization.json.JsonObject.serializer(),
                kotlinx.serialization.json.JsonObject(mapOf("model" to kotlinx.serialization.json.JsonPrimitive(id))),
            )
            client.newCall(
                Request.Builder().url("${rootUrl(baseUrl)}/api/delete")
                    .delete(body.toRequestBody("application/json".toMediaType()))
                    .header("Content-Type", "application/json").build()
            ).execute().use { resp ->
                if (resp.code !in 200..299) {
                    throw OllamaPullException(resp.code, resp.body.string())
                }
            }
        }

    /**
     * The model reference inside a pasted command, page link or name.
     */
    fun normalizePullRef(raw: String): String {
        // "ollama run x" / "ollama pull x" pastes — the command is noise,
        // the reference is everything after it.
        var s = raw.trim()
        for (verb in listOf("ollama run ", "ollama pull ")) {
            if (s.startsWith(verb)) { s = s.drop(verb.length).trim() }
        }
        // The scheme, query and fragment are never part of a reference.
        s.indexOf("://").let { if (it >= 0) s = s.substring(it + 3) }
        s.indexOfAny(charArrayOf('?', '#')).let { if (it >= 0) s = s.substring(0, it) }
        val parts = s.split('/').filter { it.isNotEmpty() }
        when (parts.firstOrNull()?.lowercase()) {
            "ollama.com", "" -> {
                // A library page, /library/<name>[:<tag>], or a namespace
                // page, /<user>/<name>[:<tag>].
                var path = parts.drop(1)
                // Anything past the name (tags grid, blobs) is page furniture;
                // the reference ends at the name.
                val stop = path.indexOfFirst { it == "tags" || it == "blobs" }
                if (stop >= 0) path = path.subList(0, stop)
                if (path.firstOrNull() == "library") path = path.drop(1)
                val ref = path.take(2).joinToString("/")
                if (ref.isNotEmpty()) s = ref
            }
            "huggingface.co", "" -> {
                // The namespace and repo after the host.
                val repo = parts.drop(1).take(2).joinToString("/")
                if (repo.isEmpty()) return s
                else s = "" + repo
            }
        }
        return s
    }
}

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
