package ai.galdator.app

import ai.galdator.providers.AddEditProviderModel
import ai.galdator.providers.KnownModel
import androidx.compose.runtime.MutableIntState

internal suspend fun deleteAndBump(
    model: AddEditProviderModel,
    m: KnownModel,
    version: MutableIntState,
) {
    // The bump follows the delete; if performDelete throws, version is not bumped.
    model.performDelete(m)
    // Bump the version so readers of it refresh.
    version.intValue = version.intValue + 1
}
