package ai.galdator.providers

import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

/**
 * How much of "when" to put in front of a model, for a given destination.
 *
 * [Tier.PRIVATE] renders times in the local zone and names that zone;
 * [Tier.MINIMISED] renders everything in UTC and reveals no zone.
 *
 * Every date is formatted in a fixed English locale, never the phone's, so
 * the output has one deterministic shape everywhere.
 */
class DisclosurePolicy(
    val tier: Tier,
    private val zone: ZoneId = ZoneId.systemDefault(),
) {

    enum class Tier { PRIVATE, MINIMISED }

    /** One line of "now" for the system prompt. */
    fun dateLine(now: Instant): String = when (tier) {
        // For example "(Europe/Paris, UTC+01:00)"; only this tier names the zone.
        Tier.PRIVATE -> "${toolDay(now)} (${zone.id}, ${offset(now)})"
        Tier.MINIMISED -> "${toolDay(now)} (UTC)"
    }

    /**
     * When a message was sent, as a footer on the message itself.
     */
    fun sentAt(at: Instant): String {
        return when (tier) {
            // The private tier uses the local 12-hour clock; the minimised one uses a 24-hour
            // clock labelled UTC.
            Tier.PRIVATE -> "\n\n[Sent at ${format("h:mm a", at)}]"
            Tier.MINIMISED -> "\n\n[Sent at ${format("HH:mm", at)} UTC]"
        }
    }

    /**
     * The full day, e.g. "Monday, January 1, 2024", in the render zone.
     */
    fun toolDay(now: Instant): String = format("EEEE, MMMM d, yyyy", now)

    /**
     * Every format call goes through this, which is what keeps the minimised tier's output free of
     * the local zone.
     */
    private val renderZone: ZoneId
        get() = if (tier == Tier.PRIVATE) zone else ZoneOffset.UTC

    private fun format(pattern: String, at: Instant): String {
        val formatter = DateTimeFormatter.ofPattern(pattern, ENGLISH)
        return formatter.format(at.atZone(renderZone))
    }

    /** The zone's offset at [at] as a fixed `UTC±HH:MM`. */
    private fun offset(at: Instant): String {
        // The offset is taken at the given instant, so daylight-saving shifts show up.
        val total = zone.rules.getOffset(at).totalSeconds
        // abs first keeps hours and minutes non-negative: -12600 s gives m = 210, so "UTC−03:30".
        val m = abs(total) / 60
        val sign = if (total < 0) "−" else "+"   // U+2212 MINUS: a hyphen in a time reads as a separator
        return "UTC%s%02d:%02d".format(ENGLISH, sign, m / 60, m % 60)
    }

    companion object {
        /** Digits and month names only — nothing regional. */
        private val ENGLISH: Locale = Locale.US

        /**
         * Send-time tier: the phone and home are private, and a sealed
         * destination is treated as private too; everything else is minimised.
         */
        fun destinationTier(place: WhereLocality, sealed: Boolean): Tier =
            if (place == WhereLocality.PHONE || place == WhereLocality.HOME || sealed) {
                Tier.PRIVATE
            } else {
                Tier.MINIMISED
            }

        fun of(place: WhereLocality, sealed: Boolean, zone: ZoneId = ZoneId.systemDefault()): DisclosurePolicy =
            DisclosurePolicy(destinationTier(place, sealed), zone)
    }
}
