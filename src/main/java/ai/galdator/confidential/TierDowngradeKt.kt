/*
 * Session extensions that detect a sealed model now running without attestation, and build the
 * warning to show.
 */
@file:JvmName("TierDowngradeKt")

package ai.galdator.confidential

import ai.galdator.providers.ModelCatalog
import ai.galdator.providers.Provider

val ConfidentialSession.sealedModelWentPlain: Boolean
    get() = TierDowngrade.owed(activeProvider, sealedModels.ids)

val ConfidentialSession.tierDowngradeAsk: TierDowngradeAsk?
    get() {
        // Null when no provider is active or no downgrade is owed.
        val provider = activeProvider?.takeIf { sealedModelWentPlain } ?: return null
        return TierDowngradeAsk(
            TierDowngrade.title(ModelCatalog.compactName(provider.model)),
            TierDowngrade.MESSAGE,
        )
    }
