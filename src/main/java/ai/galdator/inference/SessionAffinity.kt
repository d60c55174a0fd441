package ai.galdator.inference

import java.net.URI
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Session-affinity ids for the backend prefix cache: one stable id per thread, keyed through [keyedMac]
 * when one is installed, plus the header each known gateway reads it from.
 *
 * The table is memory-only, so an id survives in-process turns but not a restart of the process.
 */
object SessionAffinity {

    /** `threadID → id` for the life of the process. */
    private val ids = ConcurrentHashMap<String, String>()

    /**
     * Keyed MAC applied to the lowercased UTF-8 thread id. `null` until installed, in which case [id]
     * falls back to a random UUID.
     */
    @Volatile var keyedMac: ((ByteArray) -> ByteArray?)? = null

    /** Cached per thread, so the id stays stable across the turns of a session. */
    fun id(threadID: String): String = ids.getOrPut(threadID) {
        // With a keyed MAC installed this is a keyed value. Without one it is a plain random UUID:
        // still stable per thread, just not keyed.
        keyedMac?.invoke(threadID.lowercase().toByteArray())?.hex16() ?: UUID.randomUUID().toString().lowercase()
    }

    /** HMAC-SHA256 of the lowercased thread id under [secret], as the hex of its first 16 bytes. */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun derive(threadID: String, secret: ByteArray): String {
        // A fresh Mac is obtained on every call, so concurrent derivations never share one
        // instance's internal state.
        val mac = javax.crypto.Mac.getInstance("HmacSHA256")
        // An empty secret makes SecretKeySpec throw IllegalArgumentException here, which is not
        // among the declared exceptions.
        mac.init(javax.crypto.spec.SecretKeySpec(secret, "HmacSHA256"))
        // The 32-byte HMAC-SHA256 output is cut to 16 bytes, giving 32 hex characters. Thread ids
        // that differ only in case derive the same value.
        return mac.doFinal(threadID.lowercase().toByteArray()).hex16()
    }

    /** First 16 bytes, hex. */
    private fun ByteArray.hex16() = take(16).joinToString("") { "%02x".format(it) }

    /**
     * The header a backend reads the id from, or null when the endpoint is unknown or unparseable and
     * none is sent.
     */
    fun header(endpoint: String): String? = when (runCatching { URI(endpoint).host?.lowercase() }.getOrNull()) {
        "openrouter.ai" -> "x-session-id"
        "api.fireworks.ai" -> "x-session-affinity"
        "api.x.ai" -> "x-grok-conv-id"
        else -> null
    }

    /** For tests, which assert two consecutive turns stamp the SAME id. */
    internal fun resetForTests() = ids.clear()
}
