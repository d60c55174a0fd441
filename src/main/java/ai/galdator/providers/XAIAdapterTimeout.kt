package ai.galdator.providers

// Every request goes out with a fixed 12 s timeout.
internal suspend fun withTimeout(
    fetch: BlockingHTTP,
    url: String,
    headers: Map<String, String>
): Pair<Int, ByteArray> = fetch(url, headers, 12_000L)
