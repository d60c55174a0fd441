package ai.galdator.app

/** The responses offered when a send cannot proceed as verified. */
sealed interface E2EESendChoice {
    /** Reconnect and re-verify. */
    data object RetryVerification : E2EESendChoice

    /**
     * Send anyway. [stillEncrypted] says whether the message is still sealed
     * to the model's key or goes out without encryption.
     */
    data class SendAnyway(val stillEncrypted: Boolean) : E2EESendChoice

    /** Send sealed, without waiting further for the verification updates. */
    data object SendSealedUnconfirmed : E2EESendChoice

    /** Stop waiting and keep typing. */
    data object Wait : E2EESendChoice

    /** Do not send. */
    data object DontSend : E2EESendChoice

    /**
     * The when covers every case of the sealed interface, so adding a choice will not compile
     * until it has a label here.
     */
    val label: String
        get() = when (this) {
            is RetryVerification -> "retry verification"
            is SendAnyway -> if (stillEncrypted) "send anyway (still encrypted)" else "send without encryption"
            is SendSealedUnconfirmed -> "send anyway"
            is Wait -> "wait"
            is DontSend -> "don't send"
        }

    /** Only sending without encryption counts as destructive. */
    val isDestructive: Boolean
        get() = this == SendAnyway(stillEncrypted = false)

    companion object {
        /** Choices while checks are still running: send sealed now, or wait. */
        val STILL_CHECKING: List<E2EESendChoice> = listOf(SendSealedUnconfirmed, Wait)

        /** near.ai's list of enclaves for this model could not be loaded. */
        const val LIST_FAILED_TITLE = "couldn't load near.ai's list of enclaves"
        const val LIST_FAILED_MESSAGE =
            "your message would still be sealed to the model's key, but galdator couldn't check " +
            "the other enclaves near.ai lists for this model, which hold the same key. " +
            "retry verification to ask near.ai for the list again."
        // None of these choices sends unencrypted, because sealing to the model's key still works
        // and only the enclave list check failed.
        val LIST_FAILED: List<E2EESendChoice> = listOf(RetryVerification, SendSealedUnconfirmed, DontSend)

        /** Some checks are still settling. */
        const val STILL_CHECKING_TITLE = "still checking near.ai's hardware"
        const val STILL_CHECKING_MESSAGE =
            "some checks haven't finished. your message would still be sealed to the model's key, " +
            "but the hardware behind that key isn't confirmed yet."

        // message() returns this same text inline for a provenance gap, so any change here must be
        // copied there too.
        const val PROVENANCE_ONLY_MESSAGE =
            "your message would still be sealed to the model's verified hardware key \u2014 " +
            "but one running image on this server couldn't be verified as published code. " +
            "re-verifying may reach a different server of this model."

        // message() returns this same text inline when there is no hard failure.
        const val UNAVAILABLE_MESSAGE =
            "galdator couldn't seal this message to the model's enclave key. nothing has been sent."

        /** The explanation shown with the choices, using the stated cause if any. */
        fun message(hardFailure: Boolean, provenanceOnly: Boolean, cause: String?): String {
            // A provenance gap means one running image could not be verified
            // as published code; sending sealed stays available.
            if (provenanceOnly) {
                // This check comes before the hardFailure check, so a provenance gap gets this
                // text even when hardFailure is also true.
                return "your message would still be sealed to the model's verified hardware key — " +
                    "but one running image on this server couldn't be verified as published code. " +
                    "re-verifying may reach a different server of this model."
            }
            // When sealing failed but the failure is not hard, choices() offers sending without
            // encryption.
            if (!hardFailure) {
                return "galdator couldn't seal this message to the model's enclave key. nothing has been sent."
            }
            // The cause is joined with a single space, so it should end in its own full stop, as
            // the default text does.
            val detail = cause ?: "end-to-end encryption couldn't be set up for this provider."
            return "$detail sending is blocked until this re-verifies. this could mean the enclave was " +
                "tampered with or the connection was intercepted."
        }

        /**
         * A hard failure offers only retry or don't send. Otherwise send-anyway
         * is offered too, still encrypted when only provenance is incomplete.
         */
        fun choices(hardFailure: Boolean, provenanceOnly: Boolean): List<E2EESendChoice> =
            if (hardFailure) listOf(RetryVerification, DontSend)
            else listOf(RetryVerification, SendAnyway(stillEncrypted = provenanceOnly), DontSend)
    }
}
