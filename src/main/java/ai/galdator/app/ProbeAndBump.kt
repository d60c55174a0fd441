package ai.galdator.app

import ai.galdator.providers.AddEditProviderModel
import androidx.compose.runtime.MutableIntState

internal suspend fun probeAndBump(
    model: AddEditProviderModel,
    version: MutableIntState,
) {
    // The bump runs only after probe returns; if probe throws, version is unchanged.
    model.probe(userInitiated = true)
    // Bump the version so readers of it refresh.
    version.intValue = version.intValue + 1
}
