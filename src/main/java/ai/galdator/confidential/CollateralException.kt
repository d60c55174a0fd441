package ai.galdator.confidential

/**
 * Failures while establishing the Intel collateral for a quote.
 */
sealed class CollateralException(message: String) : Exception(message) {

    /** The quote can't be parsed. */
    class QuoteUnreadable(what: String) : CollateralException("quote can't be parsed: $what")

    /** The quote's fields can't identify the collateral to fetch. */
    class QuoteFieldsInvalid(what: String) : CollateralException("quote fields can't name collateral: $what")

    /** The quote doesn't embed a PCK certificate chain (cert_type != 5). */
    object QuoteMissingPckChain :
        CollateralException("quote does not embed a PCK certificate chain (cert_type != 5)")

    /** The PCS response lacked a required header. */
    class MissingHeader(name: String) : CollateralException("PCS response missing header $name")

    /** Unparseable PCS body. */
    class MalformedResponse(what: String) : CollateralException("malformed PCS response: $what")
}
