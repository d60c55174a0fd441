// STAND-IN, not part of the app: local replacements, on 127.0.0.1, for the outside servers the chat
// jobs talk to (an OpenAI-compatible API, an Ollama or LM Studio home server, Brave's search API and
// the model-file hub). Replies are computed from each request; no LLM is rebuilt. See README.
package ai.galdator.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull

/** The roles, each served on its own port. */
enum class Role { OPENAI, OLLAMA, LM_STUDIO, BRAVE, FILES }

/**
 * What the stand-ins do. A port of null leaves that role off, 0 takes a free port. The other fields
 * are read on every request, so a test may change them while the servers run.
 */
class Settings(
    val ports: Map<Role, Int?> = Role.entries.associateWith { 0 },
    /** Bearer key the OpenAI role requires; null takes any or none. */
    @Volatile var apiKey: String? = null,
    /** Request fields the chat routes refuse with a 400 naming them (e.g. reasoning_effort). */
    @Volatile var refusedFields: Set<String> = emptySet(),
    /** The OpenAI role's model ids. */
    @Volatile var models: List<String> = listOf("stand-in-chat", "stand-in-vision", "text-embedding-stand-in"),
    /** Models installed on the Ollama and LM Studio roles at start. */
    @Volatile var homeModels: List<String> = listOf("llama3.2:3b", "nomic-embed-text:latest"),
    /** Names Ollama's pull finds; null: every well-formed name. */
    @Volatile var library: Set<String>? = null,
    /** Key the Brave role takes in X-Subscription-Token. */
    @Volatile var braveKey: String = "stand-in-brave-key",
    /** Brave requests answered before 429; null: no limit. */
    @Volatile var braveQuota: Int? = null,
    @Volatile var pagesFile: File = File("stubs/servers/brave-pages.json"),
    /** Folder the model-file role serves: `<filesDir>/<repoId>/<file>`. */
    @Volatile var filesDir: File = File("stubs/servers/models"),
    /** Pause between streamed chunks (to stop a reply mid-way). */
    @Volatile var chunkDelayMs: Long = 0,
    /** Close streams before the finish chunk and `[DONE]`, like a dropped connection. */
    @Volatile var endWithoutDone: Boolean = false,
)

/** One request as it arrived (header names lower-case), for tests to inspect what the app sent; the last 500 are kept. */
data class Received(val role: Role, val method: String, val uri: String, val headers: Map<String, String>, val body: String)

class StandInServers private constructor(val settings: Settings) : AutoCloseable {
    private val servers = LinkedHashMap<Role, HttpServer>()
    private val pool: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }
    val received: MutableList<Received> = CopyOnWriteArrayList()

    fun port(role: Role): Int = servers.getValue(role).address.port

    /** `http://127.0.0.1:PORT`; the OpenAI-compatible base is this plus `/v1`. */
    fun url(role: Role): String = "http://127.0.0.1:${port(role)}"

    val roles: Set<Role> get() = servers.keys

    override fun close() {
        servers.values.forEach { it.stop(0) }
        pool.shutdownNow()
    }

    private fun serve(role: Role, port: Int, handler: (Call) -> Unit) {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.executor = pool
        server.createContext("/") { ex ->
            val call = Call(ex)
            received += Received(role, call.method, ex.requestURI.toString(),
                ex.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.joinToString(",") }, call.body)
            while (received.size > 500) received.removeAt(0)
            try {
                handler(call)
            } catch (_: IOException) {
                // The client went away mid-reply (a stopped stream); nothing to answer.
            } catch (e: Exception) {
                if (!call.sent) runCatching { call.json(500, error(e.toString())) }
            } finally {
                ex.close()
            }
        }
        server.start()
        servers[role] = server
    }

    companion object {
        /** Starts every role whose port is not null; close() stops them. */
        fun start(settings: Settings = Settings()): StandInServers {
            val s = StandInServers(settings)
            try {
                for ((role, port) in settings.ports) {
                    if (port == null) continue
                    val handler: (Call) -> Unit = when (role) {
                        Role.OPENAI -> OpenAiStandIn(settings)::handle
                        Role.OLLAMA -> HomeStandIn(settings, ollama = true)::handle
                        Role.LM_STUDIO -> HomeStandIn(settings, ollama = false)::handle
                        Role.BRAVE -> BraveStandIn(settings)::handle
                        Role.FILES -> ModelFileStandIn(settings)::handle
                    }
                    s.serve(role, port, handler)
                }
            } catch (e: Exception) {
                s.close()
                throw e
            }
            return s
        }

        fun error(message: String, type: String = "invalid_request_error", extra: Map<String, JsonElement> = emptyMap()) =
            buildJsonObject { put("error", JsonObject(mapOf("message" to JsonPrimitive(message), "type" to JsonPrimitive(type)) + extra)) }
    }
}

/** One exchange, with the request body read up front. */
class Call(val ex: HttpExchange) {
    val method: String = ex.requestMethod
    val path: String = ex.requestURI.path
    val body: String = ex.requestBody.readBytes().decodeToString()
    val query: Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }
    var sent = false
        private set

    fun header(name: String): String? = ex.requestHeaders.getFirst(name)

    /** The body as a JSON object, or null when it isn't one. */
    fun jsonBody(): JsonObject? = runCatching { kotlinx.serialization.json.Json.parseToJsonElement(body) as? JsonObject }.getOrNull()

    fun json(status: Int, value: JsonElement) = send(status, value.toString(), "application/json")

    fun send(status: Int, text: String, type: String = "text/plain; charset=utf-8") {
        val bytes = text.toByteArray()
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        sent = true
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    /** Starts a chunked reply; write to ex.responseBody and flush as it goes. */
    fun startStream(type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.responseHeaders.set("Cache-Control", "no-cache")
        ex.sendResponseHeaders(200, 0)
        sent = true
    }

    fun write(text: String) = ex.responseBody.run { write(text.toByteArray()); flush() }
}

fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

/**
 * `stand-ins [--openai P] [--ollama P] [--lmstudio P] [--brave P] [--files P] [--api-key K]
 * [--refuse f,g] [--models a,b] [--home-models a,b] [--library a,b] [--brave-key K] [--brave-quota N]
 * [--pages FILE] [--files-dir DIR] [--chunk-delay-ms N] [--end-without-done]`. With no role option
 * every role starts on its usual port (8080, 11434, 1234, 8081, 8082); runs until stopped.
 */
fun main(args: Array<String>) {
    val opts = HashMap<String, String>()
    var i = 0
    while (i < args.size) {
        val name = args[i].removePrefix("--")
        if (name == "end-without-done") opts[name] = "true"
        else opts[name] = args.getOrNull(++i) ?: error("--$name needs a value")
        i++
    }
    val flags = mapOf("openai" to Role.OPENAI, "ollama" to Role.OLLAMA, "lmstudio" to Role.LM_STUDIO, "brave" to Role.BRAVE, "files" to Role.FILES)
    val usual = mapOf(Role.OPENAI to 8080, Role.OLLAMA to 11434, Role.LM_STUDIO to 1234, Role.BRAVE to 8081, Role.FILES to 8082)
    val named = flags.filterKeys { it in opts }
    val ports = if (named.isEmpty()) usual else named.entries.associate { (flag, role) -> role to opts.getValue(flag).toInt() }
    fun list(key: String) = opts[key]?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
    val defaults = Settings()
    val settings = Settings(
        ports = ports,
        apiKey = opts["api-key"],
        refusedFields = list("refuse")?.toSet() ?: emptySet(),
        models = list("models") ?: defaults.models,
        homeModels = list("home-models") ?: defaults.homeModels,
        library = list("library")?.toSet(),
        braveKey = opts["brave-key"] ?: defaults.braveKey,
        braveQuota = opts["brave-quota"]?.toInt(),
        pagesFile = opts["pages"]?.let(::File) ?: defaults.pagesFile,
        filesDir = opts["files-dir"]?.let(::File) ?: defaults.filesDir,
        chunkDelayMs = opts["chunk-delay-ms"]?.toLong() ?: 0,
        endWithoutDone = opts["end-without-done"] == "true",
    )
    val servers = StandInServers.start(settings)
    for (role in servers.roles) println("${role.name.lowercase().padEnd(10)} ${servers.url(role)}")
    println("brave key: ${settings.braveKey}" + (settings.apiKey?.let { ", api key: $it" } ?: "") + " — Ctrl-C stops")
    val stop = CountDownLatch(1)
    Runtime.getRuntime().addShutdownHook(Thread { servers.close(); stop.countDown() })
    stop.await()
}
