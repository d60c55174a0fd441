package ai.galdator.app

import ai.galdator.providers.LocalModel
import ai.galdator.providers.LocalModelStorage

/** The catalog entry behind a model id, bound to [LocalModelStorage.catalogEntry]. */
internal fun catalogEntry(storage: LocalModelStorage): (String) -> LocalModel? = storage::catalogEntry
