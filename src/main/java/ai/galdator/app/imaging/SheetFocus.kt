package ai.galdator.app.imaging

import ai.galdator.app.imaging.ComposerImagesMachine.Effect

/**
 * Which effects open a bottom sheet over the composer, so the keyboard drops when they run.
 */
object SheetFocus {

    /** Effects whose sheet opens over the composer. */
    private val SHEETS = setOf(
        Effect.OPEN_ATTACH_SHEET,
        Effect.OPEN_ATTACH_SHEET_CANT_SEE,
        Effect.OPEN_WHERE,
        Effect.OPEN_WHERE_PLAIN,
    )

    /** Does this effect open a sheet that drops the keyboard? */
    fun dropsKeyboard(effect: Effect): Boolean = effect in SHEETS
}
