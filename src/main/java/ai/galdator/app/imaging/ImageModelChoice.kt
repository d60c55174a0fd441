package ai.galdator.app.imaging

import ai.galdator.providers.ModelCapabilities
import ai.galdator.providers.ModelCapability

/**
 * Decides whether a photo can be read by the model on the server paths.
 */
object ImageModelChoice {
    const val CAPTION_TAG = "images"

    /** The words shown to the user for a model that reads images. */
    const val MARKER = "reads images"

    /**
     * Whether a server reads images: true if either the catalog's capabilities or the model's
     * own row declare vision.
     */
    fun serverReads(
        catalog: Set<ModelCapability>?,
        row: ModelCapabilities?,
    ): Boolean = catalog?.contains(ModelCapability.VISION) == true || row?.contains(ModelCapabilities.VISION) == true
}
