package ai.galdator.providers

/**
 * One HTTP GET as the catalog adapters make it: the URL, its headers and a timeout in
 * milliseconds in; the status code and the body bytes out. [EndpointModelCatalog.liveFetch] is
 * the live one.
 */
typealias BlockingHTTP = suspend (url: String, headers: Map<String, String>, timeoutMs: Long) -> Pair<Int, ByteArray>
