package ai.galdator.confidential

// Exceptions thrown during TDX quote verification.
sealed class TdxVerificationException(message: String) : Exception(message) {
    /**
     * Keeps the parse exception in parseException. Only its message, or "parse error" when absent, goes to
     * the Exception superclass.
     */
    class ParseError(val parseException: QuoteParseException) :
        TdxVerificationException(parseException.message ?: "parse error")
}
