/*
 * Font size options, each carrying its persisted string; SYSTEM persists "large".
 */
package ai.galdator.app

enum class AppFontSize(val stored: String) {
    XSMALL("xsmall"),
    SMALL("small"),
    MEDIUM("medium"),
    SYSTEM("large"),
    XLARGE("xlarge");
}
