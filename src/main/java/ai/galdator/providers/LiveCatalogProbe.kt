package ai.galdator.providers

/** Catalog probe for [LiveCatalogStore]; liveCatalog's remaining parameters keep their defaults. */
internal suspend fun liveCatalogProbe(
    source: EndpointModelCatalog.Source,
    url: String,
    apiKey: String,
    path: String,
): EndpointModelCatalog.ProbeResult? = ModelCatalog.liveCatalog(source, url, apiKey, path)
