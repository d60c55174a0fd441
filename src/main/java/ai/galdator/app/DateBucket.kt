package ai.galdator.app

import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/** The recency group of a chat in the chats list, by calendar days before now; [title] heads it. */
enum class DateBucket(val title: String) {
    TODAY("today"),
    YESTERDAY("yesterday"),
    EARLIER_THIS_WEEK("earlier this week"),
    EARLIER("earlier");

    companion object {
        /** The bucket of a chat last touched at [atMs], seen at [nowMs] in [zone]. */
        fun of(atMs: Long, nowMs: Long, zone: ZoneId = ZoneId.systemDefault()): DateBucket {
            val day = Instant.ofEpochMilli(atMs).atZone(zone).toLocalDate()
            val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
            return when (ChronoUnit.DAYS.between(day, today)) {
                // A time a little ahead of now (clock skew) still counts as today.
                in Long.MIN_VALUE..0L -> TODAY
                1L -> YESTERDAY
                in 2L..6L -> EARLIER_THIS_WEEK
                else -> EARLIER
            }
        }
    }
}
