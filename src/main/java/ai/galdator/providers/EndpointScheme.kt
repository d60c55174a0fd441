package ai.galdator.providers

/**
 * The transport scheme carried alongside a host.
 *
 *  - [HTTPS]   — TLS.
 *  - [HTTP]    — plaintext.
 *
 * This type knows schemes and nothing else; whether a plaintext host is
 * acceptable is decided elsewhere.
 */
enum class EndpointScheme(val prefix: String) {
    HTTPS("https://"),
    HTTP("http://")          // plaintext
    ;

    val isSecure: Boolean get() = this == HTTPS

    companion object {
        /** Split an endpoint string into its scheme and the rest. */
        fun split(endpoint: String): Pair<EndpointScheme, String> = when {
            endpoint.startsWith("http://") -> HTTP to endpoint.removePrefix("http://")
            endpoint.startsWith("https://") -> HTTPS to endpoint.removePrefix("https://")
            // A bare host (no scheme) defaults to HTTPS.
            else -> HTTPS to endpoint
        }
    }
}
