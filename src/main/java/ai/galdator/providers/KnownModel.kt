package ai.galdator.providers

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.serialization.Serializable

/**
 * The catalog's knowledge of one model id.
 */
data class KnownModel(
    val id: String,
    val displayName: String,
    val vendor: String,
    val price: String,
    val contextWindow: String = "",
    val isNew: Boolean = false,
    val created: Instant? = null,
    val isFree: Boolean = false,
    /** Surcharges beyond base tokens. */
    val extraCosts: List<ExtraCost> = emptyList(),
    val knowledgeCutoff: String? = null,
    val reasoningEfforts: List<String> = emptyList(),
    val openWeights: Boolean? = null,
    val aliasOf: String? = null,
    val directBaseURL: String? = null,
    val capabilities: Set<ModelCapability>? = null,
    val summary: String? = null,
    val features: List<String> = emptyList(),
    val samplingParameters: List<String> = emptyList(),
    val maxOutputTokens: Int? = null,
    val inputModalities: List<String> = emptyList(),
    val huggingFaceURL: String? = null,
    val githubURL: String? = null,
    val modelPageURL: String? = null,
    // The instant the model stops serving; null while the model is not
    // scheduled for shutdown.
    val deprecationDate: Instant? = null,
    val quantization: String? = null,
    val parameterSize: String? = null,
    val confidentialityNote: String? = null,
) {
    @Serializable
    data class ExtraCost(
        val label: String,
        val perMillion: Double? = null,
        val perCall: Double? = null,
        /** Output rate when it differs from [perMillion] (input); both present = a "$X/$Y / 1M tokens" rate. */
        val perMillionOutput: Double? = null,
    ) {
        val amount: String
            get() = when {
                // Both rates = the surcharge itself has a different output price.
                perMillion != null && perMillionOutput != null ->
                    "${ModelCatalog.rateLabel(perMillion)}/${ModelCatalog.rateLabel(perMillionOutput)} / 1M tokens"
                perMillion != null -> "${ModelCatalog.rateLabel(perMillion)} / 1M tokens"
                // Per-million rates take precedence, so a per-call price shows only when no
                // per-million rate is set.
                perCall != null -> ModelCatalog.rateLabel(perCall)
                else -> ""
            }
    }

    /** "retired" or "retiring in …" relative to the current time, or null when no deprecation date is known. */
    val deprecationLabel: String? get() = deprecationLabel(Instant.now())

    /** [deprecationLabel] measured against a fixed [now]. */
    fun deprecationLabel(now: Instant): String? {
        val date = deprecationDate ?: return null
        // A date equal to now already counts as retired, so the relative label never sees a zero
        // gap.
        return if (!date.isAfter(now)) "retired" else "retiring ${relative(date, now)}"
    }

    /** Retired or retiring. */
    val isRetiring: Boolean get() = deprecationDate != null

    companion object {
        /** Parse a provider deprecation value — a `yyyy-MM-dd` date or a full
         * ISO-8601 instant — into the instant it stops serving, else null. */
        fun deprecationDate(fromProvider: String?): Instant? {
            // Null or blank input returns null here. Otherwise the full-instant parse is tried
            // first, and a bare date falls through to the date parse.
            val value = fromProvider?.trim().orEmpty().ifEmpty { return null }
            // A full instant carries its own offset; a bare date is taken to be
            // midnight UTC.
            return runCatching { Instant.parse(value) }.getOrNull()
                ?: runCatching { LocalDate.parse(value).atStartOfDay(ZoneOffset.UTC).toInstant() }.getOrNull()
        }

        /** "in 3 months" — the single largest whole unit, so short horizons read
         * in minutes/hours and long ones in months/years (never below one
         * minute). A 91-day gap is "in 3 months", not "in 91 days". */
        private fun relative(date: Instant, now: Instant): String {
            // Only reached when the date is after now, so the gap is positive. Whole seconds are
            // truncated, and each unit below divides down too, so 90 minutes reads "in 1 hour".
            val seconds = Duration.between(now, date).seconds
            val (n, unit) = when {
                // Under a minute still reads "in 1 minute" rather than "in 0 minutes".
                seconds < 3600 -> maxOf(1L, seconds / 60) to "minute"
                seconds < 86_400 -> seconds / 3600 to "hour"
                seconds < 604_800 -> seconds / 86_400 to "day"
                // Gaps from 7 to 29 days read in weeks, so 29 days is "in 4 weeks".
                seconds < 2_592_000 -> seconds / 604_800 to "week"
                // A month is counted as 30 days and a year as 365, so 91 days (7,862,400 s) is "in
                // 3 months".
                seconds < 31_536_000 -> seconds / 2_592_000 to "month"
                else -> seconds / 31_536_000 to "year"
            }
            return "in $n $unit${if (n == 1L) "" else "s"}"
        }
    }
}
