package ai.galdator.confidential

/**
 * The audit index's staleness stamp, based on the age since the index was fetched rather than
 * on its `updated` value.
 */
object AuditIndexStamp {

    /**
     * 24 × 60 × 60 = 86,400 seconds, one day.
     */
    const val STALE_AFTER_SECONDS: Long = 24 * 60 * 60

    data class Stamp(val text: String, val stale: Boolean)

    /**
     * @param updated the index's freshness stamp, or null when it has none.
     * @param loadedAtMillis when the current index was loaded, or null when that is unknown.
     */
    fun make(
        hasIndex: Boolean,
        updated: String?,
        loadedAtMillis: Long?,
        nowMillis: Long,
    ): Stamp? {
        if (!hasIndex) return null
        val updatedPart = if (updated.isNullOrEmpty()) "unknown" else updated
        /**
         * An unknown load time is always reported as stale, whatever `updated` says.
         */
        val loadedAt = loadedAtMillis ?: return Stamp(
            text = "audit index · updated $updatedPart · fetch age unknown — " +
                "verdicts may lag the fleet",
            stale = true,
        )
        /**
         * Whole seconds, truncated: 90,500 ms gives 90 s. A clock behind loadedAt gives a negative
         * age, which reads "just now" and is not stale.
         */
        val age = (nowMillis - loadedAt) / 1000
        val ago = relativeAgo(age)
        /**
         * Strictly greater, so exactly 86,400 s still counts as fresh.
         */
        return if (age > STALE_AFTER_SECONDS) {
            Stamp(
                text = "audit index · cached $ago — verdicts may lag the fleet",
                stale = true,
            )
        } else {
            Stamp(text = "audit index · updated $updatedPart · refreshed $ago", stale = false)
        }
    }

    /** Coarse relative age: "just now" / "<n> min ago" / "<n> hr ago"/ "<n> day(s) ago". */
    internal fun relativeAgo(seconds: Long): String = when {
        seconds < 60 -> "just now"
        seconds < 3600 -> "${seconds / 60} min ago"
        seconds < 86400 -> "${seconds / 3600} hr ago"
        (seconds / 86400) == 1L -> "1 day ago"
        else -> "${seconds / 86400} days ago"
    }
}
