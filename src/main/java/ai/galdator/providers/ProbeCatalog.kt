/*
 * Fetches a live model catalog: the optional endpoint string picks the catalog source, then base
 * URL, API key and optional auth header name go with it to the request.
 */
package ai.galdator.providers

suspend fun probeCatalog(
    endpoint: String?,
    baseUrl: String,
    apiKey: String,
    authHeaderName: String?,
): EndpointModelCatalog.ProbeResult {
    val source = EndpointModelCatalog.Source.resolve(endpoint)
    return ModelCatalog.liveCatalog(source, baseUrl, apiKey, authHeaderName)
}
