package ai.galdator.confidential

// The DCAP quote check, abstracted behind an interface so the engine is injectable/stubbable.
interface DcapQvlEngine {
    /** Verifies [rawQuote] against [collateralJson] at time [nowSecs] (seconds). */
    fun verify(rawQuote: ByteArray, collateralJson: ByteArray, nowSecs: Long): DcapVerifiedQuote
}
