package ai.galdator.providers

/**
 * A specific model served by a specific room entry.
 */
data class Equipped(val provider: Provider, val modelID: String) {
    /** The provider's id and the model, joined by `#`. */
    val id: String get() = "${provider.id}#$modelID"

    /** The provider projected onto this model. */
    val asActive: Provider get() = provider.withModel(modelID)
}
