package ai.galdator.inference

/**
 * How an engine fills the cached-prompt figure of its usage report.
 */
enum class CacheReporting {
    /** The engine reports a real cached-prompt count. */
    FIGURE_ONLY,

    /** Missing means no cached prompt (zero). */
    MISSING_IS_ZERO,

    /** Missing means unreported, so no figure is invented. */
    MISSING_IS_UNREPORTED,
}
