package ai.galdator.app

// First-send door check: does an Ollama server answer at this address? Bounded to 2 seconds.
internal suspend fun firstSendIsOllama(baseURL: String): Boolean =
  ai.galdator.providers.OllamaAdapter.isOllama(baseURL, timeoutMs = 2_000L)
