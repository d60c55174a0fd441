package ai.galdator.inference

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * An HTTP server on 127.0.0.1 for the transport tests: [answer] replies to each request, and every
 * request is kept in [requests]. The tests reach it only through [base] and [requests], so the
 * stand-in servers of stubs/servers can take its place.
 */
class LocalServer(private val answer: (Request) -> Reply) : AutoCloseable {
    class Request(val method: String, val pathAndQuery: String, val headers: Map<String, String>, val body: String)

    sealed interface Reply

    /** A plain JSON answer. */
    class Json(val status: Int, val body: String) : Reply

    /** A `text/event-stream` answer, one `data:` event per item, closed by `[DONE]` when [done]. */
    class Sse(val events: List<String>, val done: Boolean = true) : Reply

    val requests = CopyOnWriteArrayList<Request>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange -> exchange.use { serve(it) } }
        start()
    }

    val base = "http://127.0.0.1:${server.address.port}"

    private fun serve(exchange: HttpExchange) {
        val request = Request(
            exchange.requestMethod,
            exchange.requestURI.toString(),
            exchange.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.joinToString(",") },
            exchange.requestBody.readBytes().decodeToString(),
        )
        requests += request
        when (val reply = answer(request)) {
            is Json -> {
                val bytes = reply.body.encodeToByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            }
            is Sse -> {
                exchange.responseHeaders.add("Content-Type", "text/event-stream")
                exchange.sendResponseHeaders(200, 0)
                for (event in reply.events + listOfNotNull("[DONE]".takeIf { reply.done })) {
                    exchange.responseBody.write("data: $event\n\n".encodeToByteArray())
                    exchange.responseBody.flush()
                }
            }
        }
    }

    override fun close() = server.stop(0)
}
