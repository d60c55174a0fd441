/*
 * Lets code that takes a plain function read the reasoning level chosen in settings for a
 * provider.
 */
package ai.galdator.app

import ai.galdator.providers.Provider

// Bound reference to AppSettings.chosenReasoningLevel.
internal class ChosenReasoningLevelRef(private val receiver: AppSettings) : (Provider) -> String? {
  override fun invoke(provider: Provider): String? = receiver.chosenReasoningLevel(provider)
}
