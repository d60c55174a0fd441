package ai.galdator.chat

/**
 * Sent-before-trust-confirmed bookkeeping. A message sent while the attestation check is still
 * running is marked pending; the mark is escalated to failed on a hard failure and cleared when
 * trust is affirmed.
 *
 * Stored format is `"pending|<fetchedAtMs>|<nonce>"` / `"failed|<fetchedAtMs>|<nonce>"`, built
 * from [recordKey]. [mark] matches only the kind prefix, never embedded separators.
 */
object SentBeforeConfirmed {
    /** Key identifying one attestation attempt. */
    fun recordKey(fetchedAtMs: Long, nonce: String): String = "$fetchedAtMs|$nonce"

    fun pending(recordKey: String): String = "pending|$recordKey"

    fun failed(recordKey: String): String = "failed|$recordKey"

    /**
     * Resolve only the same attestation attempt the record belongs to; any other value is
     * returned unchanged.
     */
    fun resolved(value: String?, recordKey: String, outcome: Outcome): String? {
        // This is an exact match on this attempt's pending string. Null, a failed value, or a
        // pending mark from another fetchedAtMs or nonce passes through unchanged, so repeating a
        // resolution is harmless.
        if (value != pending(recordKey)) return value
        return when (outcome) {
            Outcome.PASS -> null
            Outcome.HARD_FAIL -> failed(recordKey)
            // UNSETTLED keeps the pending mark, so a later PASS or HARD_FAIL can still resolve it.
            Outcome.UNSETTLED -> value
        }
    }

    /** The mark riding on a message. null = clean. */
    fun mark(value: String?): Mark? = when {
        value == null -> null
        // Only the kind prefix is matched, so separators inside the nonce never affect the result.
        value.startsWith("pending|") -> Mark.SENT_WHILE_CHECKING
        value.startsWith("failed|") -> Mark.CHECK_FAILED_AFTER_SEND
        else -> null
    }

    /** Unmarked counts as end-to-end encrypted. */
    fun countsAsE2EE(value: String?): Boolean = value == null

    enum class Mark(val rawValue: String) {
        SENT_WHILE_CHECKING("mark.sentWhileChecking"),
        CHECK_FAILED_AFTER_SEND("mark.checkFailedAfterSend"),
    }

    enum class Outcome(val rawValue: String) {
        PASS("pass"),
        HARD_FAIL("hardFail"),
        UNSETTLED("unsettled"),
    }
}
