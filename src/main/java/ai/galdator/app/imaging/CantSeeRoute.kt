package ai.galdator.app.imaging

/** The lines that tell the user a model can't see images and where to go instead. */
object CantSeeRoute {
    /** The standing notice for a model that can never see images. */
    fun permanent(model: String): String = "$model can't see images"

    /** The attach sheet's line for a model that can't see images right now. */
    fun sheetLine(model: String): String = "$model can't see images. choose a model that can."

    /** The alert choice that switches to a smaller model that can. */
    fun useSmaller(model: String): String = "use $model"
}
