package ai.galdator.providers

/** A mid-stream `{"error": ...}` line, or a failed pull request (HTTP error). */
class OllamaPullException(val status: Int, val rawMessage: String) :
    Exception(rawMessage.ifEmpty { "Ollama pull failed (HTTP $status)" })
