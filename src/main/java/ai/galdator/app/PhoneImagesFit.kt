package ai.galdator.app

import ai.galdator.providers.LocalModel

/** Whether images fit for a local model on this phone, bound to [AppState.phoneImagesFit]. */
internal fun phoneImagesFit(state: AppState): (LocalModel) -> Boolean = state::phoneImagesFit
