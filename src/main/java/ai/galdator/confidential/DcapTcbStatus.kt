package ai.galdator.confidential

import java.util.Locale

/**
 * DCAP TCB status, normalized from Intel's `tcb_status`. [UP_TO_DATE] is the only fully-trusted state; [UP_TO_DATE] and [OUT_OF_DATE] are
 * the accepted states; everything else is not accepted.
 */
enum class DcapTcbStatus(val rawValue: String) {
    UP_TO_DATE("upToDate"),
    OUT_OF_DATE("outOfDate"),
    CONFIGURATION_NEEDED("configurationNeeded"),
    REVOKED("revoked"),
    OTHER("other");

    /** Fully trusted: only UP_TO_DATE. */
    val isFullyTrusted: Boolean get() = this == UP_TO_DATE
    /** Accepted: UP_TO_DATE or OUT_OF_DATE. */
    val isAccepted: Boolean get() = this == UP_TO_DATE || this == OUT_OF_DATE

    companion object {
        /** Normalizes a raw Intel `tcbStatus` string (lowercased, `_` stripped). */
        fun fromRaw(rawStatus: String): DcapTcbStatus {
            // With underscores stripped, "UP_TO_DATE" and "UpToDate" both become "uptodate".
            val k = rawStatus.lowercase(Locale.ROOT).replace("_", "")
            return when {
                // Only an exact match is trusted. Order matters for combined statuses:
                // "OutOfDate_ConfigurationNeeded" hits the configuration branch first and is not
                // accepted.
                k == "uptodate" -> UP_TO_DATE
                k.contains("revoked") -> REVOKED
                k.contains("configuration") -> CONFIGURATION_NEEDED
                k.contains("outofdate") -> OUT_OF_DATE
                else -> OTHER
            }
        }
    }
}
