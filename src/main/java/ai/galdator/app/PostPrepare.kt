package ai.galdator.app

/**
 * What the call site does with a prepared send before dispatching it.
 */
internal sealed interface PostPrepare {

    /** Dispatch as usual. */
    data object Proceed : PostPrepare

    /** Hold until the user confirms. */
    data object ConfirmPending : PostPrepare

    /** Never dispatch; [refusal] is what the thread shows instead. */
    data class Refuse(val refusal: String) : PostPrepare
}
