package ai.galdator.app

import ai.galdator.providers.LocalModel
import ai.galdator.providers.LocalModelStorage

/** Whether a local model is installed, bound to [LocalModelStorage.isInstalled]. */
internal fun modelInstalled(storage: LocalModelStorage): (LocalModel) -> Boolean = storage::isInstalled
