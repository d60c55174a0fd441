package ai.galdator.providers

/**
 * The form a provider's host is displayed in.
 */
object HostLabel {
    /**
     * The leftmost label of a domain name; a dotted-quad IPv4 literal is kept
     * whole (its first label is an octet, not a name). A bare token has no
     * dots, so it passes through unchanged.
     */
    fun friendly(host: String): String {
        val parts = host.split('.').filter { it.isNotEmpty() }
        val isIp = parts.size == 4 && parts.all { it.toIntOrNull()?.let { n -> n in 0..255 } == true }
        // A host made only of dots has no labels and is returned as given.
        return if (isIp) host else parts.firstOrNull() ?: host
    }
}
