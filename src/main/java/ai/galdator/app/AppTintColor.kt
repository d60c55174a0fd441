package ai.galdator.app

/** The App Tint palette. */
enum class AppTintColor {
    /**
     * Declaration order fixes each entry's ordinal; MONOCHROME is 0.
     */
    MONOCHROME, BLUE, BROWN, GRAY, GREEN, INDIGO, MINT, ORANGE, PINK, PURPLE, RED, TEAL, YELLOW;
}
