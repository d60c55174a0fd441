/*
 * Sorts chat threads into date sections for the list and formats their short timestamps, with a
 * visit-count rule for asking for a review. sections gives each thread a DateBucket through
 * DateBucket.of, and compactTime picks a formatter from that bucket. requestReviewIfAppropriate
 * reads and then updates the visit counters on AppSettings.
 */
package ai.galdator.app

import ai.galdator.chat.ThreadEntity
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object ChatListBuckets {
    /**
     * These formatters are built once, with the default locale at the object's first use, so a
     * later locale change is not picked up.
     */
    private val time = DateTimeFormatter.ofPattern("h:mm a", Locale.getDefault())
    private val weekday = DateTimeFormatter.ofPattern("EEE", Locale.getDefault())
    private val monthDay = DateTimeFormatter.ofPattern("MMM d", Locale.getDefault())

    fun compactTime(atMs: Long, bucket: DateBucket, zone: ZoneId = ZoneId.systemDefault()): String {
        val at = Instant.ofEpochMilli(atMs).atZone(zone)
        val formatter = when (bucket) {
            DateBucket.TODAY, DateBucket.YESTERDAY -> time
            DateBucket.EARLIER_THIS_WEEK -> weekday
            DateBucket.EARLIER -> monthDay
        }
        return formatter.format(at)
    }

    fun sections(
        threads: List<ThreadEntity>,
        searching: Boolean,
        nowMs: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<BucketedSection> {
        // While searching, dates are ignored: matches keep their given order in one "results"
        // section, or no section at all when there are none.
        if (searching) return if (threads.isEmpty()) emptyList() else listOf(BucketedSection("results", threads))
        val grouped = linkedMapOf<DateBucket, MutableList<ThreadEntity>>()
        threads.forEach { thread ->
            val bucket = DateBucket.of(thread.timestamp, nowMs, zone)
            grouped.getOrPut(bucket) { mutableListOf() }.add(thread)
        }
        // Walking DateBucket.entries rather than the map sets section order to the enum's
        // declaration order, whatever order the threads came in.
        return DateBucket.entries.mapNotNull { bucket ->
            grouped[bucket]?.takeIf { it.isNotEmpty() }?.let { BucketedSection(bucket.title, it) }
        }
    }

    /**
     * Example: 12 visits with the last request at 7 gives 5, so a request is due; at 11 visits it
     * is not.
     */
    fun shouldRequestReview(numberOfVisits: Int, numberOfVisitsOfLastRequest: Int): Boolean =
        numberOfVisits - numberOfVisitsOfLastRequest >= 5

    fun requestReviewIfAppropriate(settings: AppSettings, request: () -> Unit) {
        if (shouldRequestReview(settings.numberOfVisits, settings.numberOfVisitsOfLastRequest)) {
            request()
            // Storing the current count only after the request restarts the five-visit gap.
            settings.numberOfVisitsOfLastRequest = settings.numberOfVisits
        }
    }
}
