/*
 * Function object that hands each model to the owner's tierOf and returns that confidentiality
 * tier, or null.
 */
package ai.galdator.providers

private class ShownModelsTierFunction(private val owner: AddEditProviderModel) : (KnownModel) -> NearAIModelCatalog.Confidentiality? {
    override fun invoke(model: KnownModel): NearAIModelCatalog.Confidentiality? = owner.tierOf(model)
}
