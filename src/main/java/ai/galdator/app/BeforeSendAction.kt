/*
 * Adapts the probe into a suspend provider callback; each call just forwards to beforeSend.
 */
package ai.galdator.app

import ai.galdator.providers.FirstSendKindProbe
import ai.galdator.providers.Provider

internal class BeforeSendAction(
    private val probe: FirstSendKindProbe,
) : suspend (Provider) -> Unit {
    override suspend fun invoke(provider: Provider) = probe.beforeSend(provider)
}
