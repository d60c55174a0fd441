package ai.galdator.confidential

/**
 * Outcome of binding the deploy log to the node's quote.
 *
 * Bound: the log is bound.
 *
 * Mismatch: the check that rejected the log.
 *
 * NotBound: why the binding could not be established.
 *
 * Unchecked: the binding was not checked.
 */
sealed interface DeployLogBinding {

    /** A check of the deploy-log binding. */
    enum class Check { QUOTE, ACTIONS_HASH, NONCE, SAME_TD, TCB_DIFFERS }

    /**
     * No check ran, and unlike NotBound no reason is recorded.
     */
    data object Unchecked : DeployLogBinding
    data object Bound : DeployLogBinding
    /**
     * Holds the single check that rejected the log.
     */
    data class Mismatch(val check: Check) : DeployLogBinding
    data class NotBound(val reason: Reason) : DeployLogBinding

    enum class Reason { NO_LOG, CHECKING, NO_NODE_QUOTE }
}
