package ai.galdator.confidential

import ai.galdator.providers.Provider
import ai.galdator.providers.ProviderCapability

/** Is near.ai running a model we had sealed messages to, outside its enclaves? */
object TierDowngrade {

    /** True when the near.ai model lost attestation and is among the [sealed] model ids. */
    fun owed(provider: Provider?, sealed: Set<String>): Boolean =
        provider?.isNearAI == true &&
            provider.capabilities.contains(ProviderCapability.ATTESTATION).not() &&
            provider.model.lowercase() in sealed

    /**
     * The model name is shown as given; callers pass the compact catalog name.
     */
    fun title(model: String) = "$model isn't end-to-end encrypted anymore"

    /**
     * "it" refers to the model named in the title, so show both together.
     */
    const val MESSAGE =
        "near.ai now lists it as running outside its own enclaves, so this message would reach " +
            "near.ai over ordinary TLS. your earlier messages to it were sealed."
}
