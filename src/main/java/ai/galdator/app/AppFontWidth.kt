/*
 * Font width options; AppSettings persists each by its lowercased name.
 */
package ai.galdator.app

enum class AppFontWidth {
    COMPRESSED,
    CONDENSED,
    EXPANDED,
    STANDARD,
}
