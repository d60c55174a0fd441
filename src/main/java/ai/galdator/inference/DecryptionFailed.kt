package ai.galdator.inference

import java.util.LinkedHashMap

/**
 * Reference to `decryptionFailed`, capturing the response headers, the
 * formatted body and the stream parser.
 */
internal class DecryptionFailed(
    private val transport: OpenAiTransport,
    private val headers: LinkedHashMap<String, String>,
    private val body: String,
    private val parser: SseStreamParser,
) : () -> LlmError {
    /**
     * The error is built only when this is invoked, not at construction.
     */
    override fun invoke(): LlmError = transport.decryptionFailed(headers, body, parser)
}
