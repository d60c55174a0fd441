// STAND-IN, not part of the app: a home LLM server in the Ollama role (/api/version, tags, ps, show,
// pull, delete, generate) or the LM Studio role (/api/v0/models), both with the OpenAI routes under
// /v1. Installed and loaded models are its state; a model's details are worked out from its name.
package ai.galdator.stubs

import java.security.MessageDigest
import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class HomeStandIn(private val settings: Settings, private val ollama: Boolean) {
    private val installed = LinkedHashMap(settings.homeModels.associate { canonical(it) to Instant.now() })
    private val loaded = LinkedHashSet<String>()

    /** Ollama names without a tag mean `:latest`; LM Studio ids stay as given. */
    private fun canonical(name: String): String {
        val n = name.trim()
        return if (!ollama || n.isEmpty() || '@' in n || ':' in n.substringAfterLast('/')) n else "$n:latest"
    }

    private fun find(name: String?): String? = name?.let(::canonical)?.let { n -> synchronized(this) { installed.keys.firstOrNull { it.equals(n, true) } } }

    fun handle(call: Call) {
        val route = "${call.method} ${call.path}"
        when {
            route == "GET /v1/models" -> call.json(200, StandInChat.modelList(synchronized(this) { installed.keys.toList() }, if (ollama) "library" else "organization_owner"))
            route == "POST /v1/chat/completions" || (!ollama && route == "POST /api/v0/chat/completions") ->
                StandInChat.complete(call, settings, synchronized(this) { installed.keys.toList() }, onModel = { m -> find(m)?.let { synchronized(this) { loaded += it } } })
            !ollama && route == "GET /api/v0/models" -> call.json(200, lmStudioModels())
            !ollama -> call.json(404, buildJsonObject { put("error", "Unexpected endpoint or method. ($route)") })
            // The version is fixed here whatever is asked, while a real Ollama reports its own
            // build.
            route == "GET /api/version" -> call.json(200, buildJsonObject { put("version", "0.9.0") })
            route == "GET /api/tags" -> call.json(200, buildJsonObject { putJsonArray("models") { synchronized(this@HomeStandIn) { installed.keys.toList() }.forEach { add(entry(it)) } } })
            route == "GET /api/ps" -> call.json(200, buildJsonObject {
                // expires_at is always five minutes after this request, whatever keep_alive the
                // load asked for.
                putJsonArray("models") { synchronized(this@HomeStandIn) { loaded.toList() }.forEach { add(JsonObject(entry(it) + ("expires_at" to JsonPrimitive(Instant.now().plusSeconds(300).toString())))) } }
            })
            route == "POST /api/show" -> show(call)
            route == "POST /api/pull" -> pull(call)
            route == "DELETE /api/delete" -> {
                val name = modelField(call)
                val found = find(name) ?: return notFound(call, name)
                synchronized(this) { installed.remove(found); loaded -= found }
                call.send(200, "")
            }
            route == "POST /api/generate" -> {
                val name = modelField(call)
                val found = find(name) ?: return notFound(call, name)
                synchronized(this) { loaded += found }
                val prompt = call.jsonBody()?.str("prompt").orEmpty()
                val text = if (prompt.isEmpty()) "" else StandInChat.compose(buildJsonObject {}, listOf(buildJsonObject { put("role", "user"); put("content", prompt) })).content
                call.json(200, buildJsonObject {
                    put("model", found); put("created_at", Instant.now().toString()); put("response", text); put("done", true)
                    put("done_reason", if (prompt.isEmpty()) "load" else "stop")
                })
            }
            else -> call.send(404, "404 page not found")
        }
    }

    private fun modelField(call: Call): String? = call.jsonBody()?.let { it.str("model") ?: it.str("name") }

    private fun notFound(call: Call, name: String?) = call.json(404, buildJsonObject { put("error", "model '${name.orEmpty()}' not found") })

    /** What a name tells: family, parameter size, quantization, capabilities, context length. */
    private class Meta(name: String) {
        // All these details are guessed from the name, where Ollama and LM Studio read them from
        // the model file. The size is 0.6 bytes per parameter, so llama3.2:3b gives 3B and 1.8e9,
        // and the digest hashes the lowercased name.
        val lower = name.lowercase()
        val base = lower.substringAfterLast('/').substringBefore(':')
        val family = Regex("^[a-z]+").find(base)?.value ?: base
        val params = Regex("""(\d+(?:\.\d+)?)([bm])\b""").find(lower)?.let { it.groupValues[1] + it.groupValues[2].uppercase() }
        val quant = when { "q8" in lower -> "Q8_0"; "fp16" in lower || "f16" in lower -> "F16"; else -> "Q4_K_M" }
        val embedding = "embed" in lower
        val vision = listOf("vision", "llava", "vl").any { it in lower }
        val thinking = listOf("r1", "qwen3", "think", "gpt-oss").any { it in lower }
        val caps = if (embedding) listOf("embedding") else listOfNotNull("completion", "tools", "vision".takeIf { vision }, "thinking".takeIf { thinking })
        val context = if (embedding) 2048 else 32768
        val size = ((params?.dropLast(1)?.toDoubleOrNull() ?: 1.0) * (if (params?.endsWith("M") == true) 0.6e6 else 0.6e9)).toLong()
        val digest = MessageDigest.getInstance("SHA-256").digest(lower.toByteArray()).toHexString()
    }

    private fun entry(name: String) = Meta(name).let { m ->
        buildJsonObject {
            put("name", name); put("model", name); put("size", m.size); put("digest", m.digest)
            put("modified_at", synchronized(this@HomeStandIn) { installed[name] }.toString())
            putJsonObject("details") { put("family", m.family); m.params?.let { put("parameter_size", it) }; put("quantization_level", m.quant) }
        }
    }

    private fun show(call: Call) {
        val name = modelField(call)
        val found = find(name) ?: return notFound(call, name)
        val m = Meta(found)
        call.json(200, buildJsonObject {
            put("modelfile", "# stand-in model $found"); put("template", "{{ .Prompt }}")
            putJsonObject("details") { put("family", m.family); m.params?.let { put("parameter_size", it) }; put("quantization_level", m.quant) }
            putJsonObject("model_info") { put("general.architecture", m.family); put("${m.family}.context_length", m.context) }
            putJsonArray("capabilities") { m.caps.forEach { add(it) } }
        })
    }

    /** NDJSON progress; a name outside the library, or ill-formed, ends in an error line. */
    private fun pull(call: Call) {
        val req = call.jsonBody()
        val name = req?.let { it.str("model") ?: it.str("name") }?.trim().orEmpty()
        if (!Regex("""[a-z0-9][a-z0-9._\-]*(/[a-z0-9._\-]+)?(:[a-z0-9._\-]+)?""").matches(name.lowercase())) {
            return call.json(400, buildJsonObject { put("error", "invalid model name") })
        }
        val ref = canonical(name)
        val library = settings.library
        val m = Meta(ref)
        val lines = mutableListOf(buildJsonObject { put("status", "pulling manifest") })
        if (library != null && library.none { canonical(it).equals(ref, true) }) {
            lines += buildJsonObject { put("error", "pull model manifest: file does not exist") }
        } else {
            // Nothing is downloaded: progress is five fixed steps over the guessed size, at 0,
            // 1/4, 1/2, 3/4 and all of it.
            for (step in 0..4) lines += buildJsonObject {
                put("status", "pulling ${m.digest.take(12)}"); put("digest", "sha256:${m.digest}"); put("total", m.size); put("completed", m.size * step / 4)
            }
            listOf("verifying sha256 digest", "writing manifest", "success").forEach { s -> lines += buildJsonObject { put("status", s) } }
        }
        val stream = (req?.get("stream") as? JsonPrimitive)?.booleanOrNull != false
        // Installed once the rest of the progress went out, before "success" says so; a dropped pull installs nothing.
        fun installOn(line: JsonObject) { if (line.str("status") == "success") synchronized(this) { installed[ref] = Instant.now() } }
        if (stream) {
            call.startStream("application/x-ndjson")
            for (line in lines) {
                installOn(line)
                call.write("$line\n")
                Thread.sleep(maxOf(settings.chunkDelayMs, 20))
            }
        } else call.json(200, lines.last().also(::installOn))
    }

    private fun lmStudioModels() = buildJsonObject {
        put("object", "list")
        putJsonArray("data") {
            for (id in synchronized(this@HomeStandIn) { installed.keys.toList() }) {
                val m = Meta(id)
                addJsonObject {
                    put("id", id); put("object", "model")
                    put("type", if (m.embedding) "embeddings" else if (m.vision) "vlm" else "llm")
                    put("publisher", id.substringBefore('/', "lmstudio-community")); put("arch", m.family)
                    put("compatibility_type", "gguf"); put("quantization", m.quant)
                    put("state", if (synchronized(this@HomeStandIn) { id in loaded }) "loaded" else "not-loaded")
                    put("max_context_length", m.context)
                    if (!m.embedding) putJsonArray("capabilities") { add("tool_use") }
                }
            }
        }
    }
}
