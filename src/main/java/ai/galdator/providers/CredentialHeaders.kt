package ai.galdator.providers

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * The set of header names that carry a credential. Names are registered as
 * credentials are attached and are read back when headers must be scrubbed.
 */
object CredentialHeaders {

    /**
     * A concurrent set, so headers can be registered from one thread while another reads them for
     * scrubbing.
     */
    private val names = ConcurrentHashMap.newKeySet<String>()

    /**
     * Credential-bearing header names that are always treated as credentials,
     * whatever has been registered — the standard auth headers.
     */
    val STANDARD: Set<String> = setOf(
        "authorization", "x-subscription-token", "x-api-key", "api-key",
    )

    /**
     * Declare a header a credential header. Idempotent; blank names are
     * ignored. Names are stored trimmed and lowercased.
     */
    fun register(name: String) {
        // Stored in the same trimmed, lowercased form that isCredential looks up.
        val n = name.trim().lowercase()
        if (n.isNotEmpty()) names.add(n)
    }

    /**
     * Attach a credential to a request and declare the header in one place,
     * so the injection point and the scrub list can never disagree. A null
     * header name falls back to the standard `Authorization: Bearer …`.
     * A blank key attaches nothing.
     */
    fun attach(headers: MutableMap<String, String>, apiKey: String, authHeaderName: String?) {
        val token = apiKey.trim()
        // A blank key returns before registering, so no header name is declared for a request that
        // carries no credential.
        if (token.isEmpty()) return
        // Registered lowercased but set under the caller's spelling. The default path needs no
        // registration because "authorization" is in STANDARD.
        if (authHeaderName != null) { register(authHeaderName); headers[authHeaderName] = token }
        else headers["Authorization"] = "Bearer $token"
    }

    /**
     * True when [name] is a standard credential header or has been registered as one.
     */
    fun isCredential(name: String): Boolean = name.trim().lowercase().let { it in STANDARD || it in names }

    /**
     * Everything that has ever been registered plus the standard set.
     */
    fun all(): Set<String> = STANDARD + names
}
