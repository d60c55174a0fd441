package ai.galdator.app

/** The build's constants, as a debug build has them (this Maven build makes no BuildConfig of its own). */
object BuildConfig {
    const val DEBUG: Boolean = true
}
