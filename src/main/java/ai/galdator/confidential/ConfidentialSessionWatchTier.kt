package ai.galdator.confidential

import ai.galdator.providers.NearAIModelCatalog
import kotlinx.coroutines.delay

/**
 * Waits out the tier deadline for [model].
 * When it passes, if the model is still selected and its tier is still unknown in the catalog, gives up on it with a warning; in every case
 * the timer job is cleared afterwards.
 */
internal suspend fun ConfidentialSession.watchTier(delayMs: Long, model: String) {
    delay(delayMs)
    // A newer model selection, or a tier that became known, makes this timer stale and nothing is
    // given up.
    if (tierModel == model && NearAIModelCatalog.confidentiality(model) == NearAIModelCatalog.Confidentiality.UNKNOWN) {
        warn("[tier] $model still unknown after the deadline — can't check")
        tierGaveUpOn = model
        touch()
    }
    tierTimerJob = null
}
