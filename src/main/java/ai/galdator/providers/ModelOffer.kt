package ai.galdator.providers

import java.util.Locale

/**
 * One serving provider for a model.
 * [price] is pre-formatted and blank when unknown.
 */
data class ModelOffer(
    val providerName: String,
    val tag: String,
    val price: String = "",
    val isFree: Boolean = false,
    val contextTokens: Int? = null,
    val maxOutputTokens: Int? = null,
    val quantization: String? = null,
    val uptimePercent: Double? = null,
    val latencyMilliseconds: Double? = null,
    val throughputTokensPerSecond: Double? = null,
    val isZeroDataRetention: Boolean = false,
    val supportsImplicitCaching: Boolean = false,
) {
    /** Stable key for selection: the provider and model joined by a NUL delimiter,
     *  which can't occur in either. */
    val id: String get() = "$providerName\u0000$tag"

    /** The provider name, followed by the segment after the first `/` when the tag
     *  has one; a bare tag gives the provider name alone. */
    val title: String get() {
        // The limit of 2 keeps any later slashes in the shown segment, so "a/b/c" gives "Provider
        // · b/c".
        val parts = tag.split("/", limit = 2)
        return if (parts.size == 2) "$providerName · ${parts[1]}" else providerName
    }

    /** "100%" at ~100, otherwise one decimal (the reported availability). */
    val uptimeLabel: String? get() {
        val value = uptimePercent ?: return null
        // The cutoff matches one-decimal rounding: 99.96 would print "100.0%" and shows "100%"
        // instead, while 99.94 prints "99.9%".
        return if (value >= 99.95) "100%" else fmt("%.1f%%", value)
    }

    /** "247 ms" when it rounds to under a second, "1.2 s" otherwise. */
    val latencyLabel: String? get() {
        val ms = latencyMilliseconds ?: return null
        // A zero or negative latency is treated as unknown and shows no label.
        if (ms <= 0) return null
        // The cutoff matches whole-millisecond rounding, so 999.6 shows "1.0 s" rather than "1000 ms".
        return if (ms >= 999.5) fmt("%.1f s", ms / 1000.0) else fmt("%.0f ms", ms)
    }

    /**
     * A zero or negative throughput shows no label; 52.4 prints "52 tok/s".
     */
    val throughputLabel: String? get() {
        val tps = throughputTokensPerSecond ?: return null
        return if (tps > 0) fmt("%.0f tok/s", tps) else null
    }

    /** Locale-pinned so decimals always print with a dot. */
    private fun fmt(pattern: String, value: Double): String =
        String.format(Locale.US, pattern, value)
}
