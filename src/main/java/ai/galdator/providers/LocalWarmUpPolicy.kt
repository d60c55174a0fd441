package ai.galdator.providers

/**
 * Which local model the pre-conversation warm-up should target.
 *
 * The target is the provider's selected local model. A provider with no
 * recorded local selection yields nothing: there is nothing to load.
 */
object LocalWarmUpPolicy {
    /**
     * Resolve the warm-up target from the provider's local model id using the
     * caller-supplied [installed] resolver. Returns null when there is no
     * provider or it has no recorded local selection.
     */
    fun <R> target(provider: Provider?, installed: (String) -> R?): R? =
        provider?.localModelID?.let(installed)

    /**
     * True when [ref] requires the NPU and the NPU reads images.
     */
    fun withImageReader(ref: LocalModelStorage.LocalRef): Boolean {
        // Both flags must hold: a model that does not require the NPU returns false even when
        // npuSeesImages is set.
        return ref.requiresNpu && ref.npuSeesImages
    }
}
