package ai.galdator.app

/** A URL as a user typed or pasted it. */
internal object UserUrl {
    /** Trimmed, with `https://` before a host and path given without a scheme. */
    fun normalize(raw: String): String {
        val s = raw.trim()
        return if ("://" in s || '/' !in s) s else "https://$s"
    }
}
