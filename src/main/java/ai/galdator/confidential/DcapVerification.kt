package ai.galdator.confidential

/**
 * The DCAP chain-check outcome: whether Intel's PKI chain for the quote was verified.
 */
sealed interface DcapVerification {
    /** Chain verified, with the reported TCB status and quote fields. */
    data class Verified(
        val tcbStatus: DcapTcbStatus, val mrConfigIdHex: String, val reportDataHex: String,
    ) : DcapVerification

    /** The check failed; always a hard failure. */
    data class Failed(val reason: String) : DcapVerification

    /** The chain could not be confirmed either way; not a hard failure. */
    data class Unchecked(val reason: String) : DcapVerification

    /** The chain was verified (whatever its TCB status). */
    val isVerified: Boolean get() = this is Verified

    /** The "not checked" outcome: chain unconfirmed. */
    val isUnchecked: Boolean get() = this is Unchecked

    /** Hard failure: a failed check, or a verify whose TCB status is not accepted. */
    val isHardFailure: Boolean get() = when (this) {
        is Verified -> !this.tcbStatus.isAccepted
        is Failed -> true
        is Unchecked -> false
    }
}
