/*
 * Errors thrown by QuoteParser. They cover a quote that is too short or whose hex cannot be
 * decoded, a bad signature section, and a header with an unsupported TEE type or version.
 */
package ai.galdator.confidential

sealed class QuoteParseException(message: String) : Exception(message) {
    class DataTooShort(expected: Int, actual: Int) : QuoteParseException("quote too short: expected $expected, got $actual")
    object InvalidSignatureDataSize : QuoteParseException("invalid signature data size")
    class UnsupportedTeeType(type: Long) : QuoteParseException("unsupported TEE type 0x${type.toString(16)}")
    class UnsupportedVersion(version: Int) : QuoteParseException("unsupported quote version $version")
}
