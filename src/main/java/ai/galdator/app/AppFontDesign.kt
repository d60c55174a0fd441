package ai.galdator.app

/**
 * Font design choices for the app.
 */
enum class AppFontDesign { STANDARD, MONOSPACED, ROUNDED, SERIF }
