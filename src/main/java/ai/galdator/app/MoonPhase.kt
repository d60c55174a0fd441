package ai.galdator.app

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * On-the-day moon-phase award — pure calendar arithmetic, no ML. Reference epoch 2000-01-06
 * (a new moon); the 29.53-day lunar cycle is split into eight octants, one named
 * phase each. Exposed as copy ("full moon") plus its unicode glyph ("🌕").
 */
object MoonPhase {
    private val BASE = LocalDate.of(2000, 1, 6)
    private const val CYCLE = 29.53
    val names = listOf(
        "new moon", "waxing crescent", "first quarter", "waxing gibbous",
        "full moon", "waning gibbous", "last quarter", "waning crescent",
    )
    /**
     * These must keep the same order as names, because currentName and currentGlyph share one
     * index.
     */
    val glyphs = listOf(
        "\uD83C\uDF11", "\uD83C\uDF12", "\uD83C\uDF13", "\uD83C\uDF14",
        "\uD83C\uDF15", "\uD83C\uDF16", "\uD83C\uDF17", "\uD83C\uDF18",
    )

    /** Octant index 0..7 for [on]; each phase is centred on its octant. */
    fun index(on: LocalDate = LocalDate.now()): Int {
        // Whole days since the new-moon epoch; dates before 2000-01-06 give negative counts.
        val d = ChronoUnit.DAYS.between(BASE, on).toDouble()
        // Kotlin % keeps the dividend's sign, so d = -1 gives -1 and the shift makes it 28.53,
        // which falls in new moon.
        val t = ((d % CYCLE) + CYCLE) % CYCLE // mod-safe across negative epoch days
        return when {
            // Each boundary is an odd multiple of half an octant (29.53 / 8 = 3.691), so every
            // phase is centred on its octant. Day 15 falls in 12.919..16.61 and gives full moon.
            // Values from 27.684 up wrap back to new moon.
            t < 1.8457 -> 0
            t < 5.536 -> 1
            t < 9.228 -> 2
            t < 12.919 -> 3
            t < 16.61 -> 4
            t < 20.302 -> 5
            t < 23.993 -> 6
            t < 27.684 -> 7
            else -> 0
        }
    }

    fun currentName(on: LocalDate = LocalDate.now()): String = names[index(on)]

    fun currentGlyph(on: LocalDate = LocalDate.now()): String = glyphs[index(on)]
}
