/*
 * Passes endpoint, API key and model unchanged to the default provenance service's layer-manifest
 * fetch.
 */
package ai.galdator.confidential

private class ModelLayerFetcher { suspend operator fun invoke(endpoint: String, apiKey: String, model: String): ModelLayerFetch = ProvenanceService.default.fetchModelLayerManifest(endpoint, apiKey, model) }
