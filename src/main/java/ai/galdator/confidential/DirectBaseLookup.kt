/*
 * Forwards a base to the catalog endpoint directory's direct-base lookup and returns its nullable
 * answer unchanged.
 */
package ai.galdator.confidential

import ai.galdator.providers.NearAIModelCatalog

private class DirectBaseLookup { suspend operator fun invoke(base: String): String? = NearAIModelCatalog.endpointDirectory.directBase(base) }
