package ai.galdator.app

/** Positions of the sheet's detents, one per way the sheet is opened. */
internal object SheetDetents {
    /**
     * Values run from 0.083 (LARGE) to 0.475 (MEDIUM), with FIRST_RUN and WHERE 0.013 apart.
     */
    const val MEDIUM: Float = 0.475f

    const val WHERE: Float = 0.34f

    const val FIRST_RUN: Float = 0.327f

    const val LARGE: Float = 0.083f
}
