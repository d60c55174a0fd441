package ai.galdator.confidential

/**
 * The outcome of replaying the boot event log against the quote's measurements.
 */
sealed interface BootLogReplay {

    /**
     * Names the single check a Mismatch reports; Matches and Absent carry no check.
     */
    enum class What { RTMR3, EVENT_DIGEST, COMPOSE_HASH, OS_IMAGE_HASH }

    /** The replay and every check on it held. */
    data object Matches : BootLogReplay

    /**
     * A replay proof was present but the check on [what] failed — a stronger signal than
     * [Absent], since a failed proof is not the same as no proof.
     */
    data class Mismatch(val what: What) : BootLogReplay

    /** No replay proof was available. */
    data object Absent : BootLogReplay
}
