package ai.galdator.app

import ai.galdator.providers.CredentialHeaders
import java.net.URLDecoder

/**
 * Best-effort masking of credential values in debug-info views and copied
 * diagnostics. Displayed header values are masked only while
 * [displayMaskingActive]; copy paths route through these helpers to scrub
 * credentials out of otherwise-exportable diagnostics.
 */
object DebugHeaderRedaction {
    /** When true, known secret headers are masked in displayed values. */
    @Volatile var displayMaskingActive: Boolean = false

    /** Configured provider key material. */
    @Volatile var storedSecrets: () -> Collection<String> = { emptyList() }

    private val secretHeaders: Set<String> = CredentialHeaders.STANDARD

    /** Query parameter names whose values carry credentials (compared lowercased). */
    private val secretQueryParams: Set<String> = setOf(
        "key", "api_key", "apikey", "api-key", "access_token", "accesstoken",
        "token", "auth", "auth_token", "subscription_token", "password", "secret",
    )

    /**
     * Replaces every occurrence of a configured provider secret in [text] with its
     * `\u2022\u2022\u2022\u2022\u2026<last4>` mask form, so diagnostic exports can't carry the raw key.
     */
    fun scrubStoredSecrets(text: String): String {
        // Scrub longest keys first so overlapping configured values cannot leave a
        // longer raw secret containing a shorter masked one's characters.
        val secrets = runCatching { storedSecrets() }.getOrDefault(emptyList())
            .map { it.trim() }
            .filter { it.length >= 8 }
            .sortedByDescending { it.length }
        // If the secrets supplier throws, nothing is scrubbed.
        var result = text
        for (secret in secrets) {
            // Secrets shorter than 8 chars after trimming were dropped above and stay verbatim.
            if (secret in result) result = result.replace(secret, mask(secret))
        }
        return result
    }

    /** True when [value] carries a currently configured secret (containing match). */
    private fun carriesStoredSecret(value: String): Boolean =
        runCatching { storedSecrets() }.getOrDefault(emptyList())
            .any { it.length >= 8 && it.trim() in value }

    /** View-layer value rendering. */
    fun value(value: String, forName: String): String =
        if (displayMaskingActive && forName.lowercase() in secretHeaders) {
            // Keep a leading scheme word ("Bearer ") readable, like mask() does.
            val scheme = if (' ' in value) value.substringBefore(' ') + ' ' else ""
            // Always 16 dots, so the displayed length does not reveal the key's length.
            scheme + "\u2022".repeat(16)
        } else {
            value
        }

    /**
     * Copy/export rendering: masks values of secret or credential header names,
     * and any value that itself contains a configured secret (custom header names
     * must not leak a stored key either).
     */
    fun copyValue(value: String, forName: String): String =
        if (forName.lowercase() in secretHeaders ||
            CredentialHeaders.isCredential(forName) || carriesStoredSecret(value)
        ) {
            mask(value)
        } else {
            value
        }

    /** Keeps any leading scheme word ("Bearer ") and 4 trailing chars of the key. */
    private fun mask(value: String): String {
        val scheme: String
        val credential: String
        if (' ' in value) {
            scheme = value.substringBefore(' ') + ' '
            credential = value.drop(scheme.length)
        } else {
            scheme = ""
            credential = value
        }
        val key = credential.trim()
        // Keys under 8 chars show no tail, e.g. "Bearer abc" becomes "Bearer ••••", while "Bearer
        // sk-abcdef1234" becomes "Bearer ••••…1234".
        return scheme + if (key.length < 8) {
            "\u2022".repeat(4)
        } else {
            "\u2022".repeat(4) + "\u2026" + key.takeLast(4)
        }
    }

    /** Copy rendering of a whole header block (sorted, one per line). */
    fun copyHeaderBlock(headers: Map<String, String>): String =
        headers.entries.sortedBy { it.key }
            .joinToString("\n") { (name, value) -> "$name: ${copyValue(value, name)}" }

    /**
     * Sensitive query-param VALUES masked in copied/displayed URLs (a Gemini key
     * or similar travels as `?key=...`). Other params and the path stay
     * verbatim; name matching is case-insensitive.
     */
    fun copyURLString(urlString: String): String {
        val queryStart = urlString.indexOf('?')
        // Without '?' there is no query, so the URL is returned as-is, fragment included.
        if (queryStart < 0) return urlString
        val base = urlString.substring(0, queryStart)
        var rest = urlString.substring(queryStart + 1)
        // The fragment passes through verbatim.
        val fragment: String
        val fragmentStart = rest.indexOf('#')
        if (fragmentStart >= 0) {
            fragment = rest.substring(fragmentStart)
            rest = rest.substring(0, fragmentStart)
        } else {
            fragment = ""
        }
        var changed = false
        val kept = rest.split('&').map { pair ->
            val eq = pair.indexOf('=')
            // Pairs without '=' or with an empty value pass through unchanged.
            if (eq < 0 || eq == pair.length - 1) return@map pair
            val rawName = pair.substring(0, eq)
            val rawValue = pair.substring(eq + 1)
            // Decode so percent-encoded evasions match ("%61pi_key" -> "api_key").
            val name =
                runCatching { URLDecoder.decode(rawName, "UTF-8") }.getOrDefault(rawName)
            val value =
                runCatching { URLDecoder.decode(rawValue, "UTF-8") }.getOrDefault(rawValue)
            // Value matching is a containment check, so any parameter embedding a stored secret of
            // 8 or more chars is masked.
            if (name.lowercase() in secretQueryParams || carriesStoredSecret(value)) {
                changed = true
                "$rawName=${mask(value)}"
            } else {
                pair
            }
        }
        // When nothing was masked, the input string itself is returned.
        return if (changed) "$base?${kept.joinToString("&")}$fragment" else urlString
    }
}
