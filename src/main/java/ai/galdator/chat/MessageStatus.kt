/*
 * Exposes ReplyStatus raw strings as named constants for the status values stored with messages.
 */
package ai.galdator.chat

/**
 * Persisted message lifecycle states.
 */
object MessageStatus {
    val COMPLETE = ReplyStatus.COMPLETE.rawValue
    val CUT_OFF = ReplyStatus.CUT_OFF.rawValue
    val INTERRUPTED = ReplyStatus.INTERRUPTED.rawValue
    val STOPPED = ReplyStatus.STOPPED.rawValue
    val FAILED = ReplyStatus.FAILED.rawValue
    val DECRYPT_FAILED = ReplyStatus.DECRYPT_FAILED.rawValue

    /**
     * Built from ReplyStatus.entries, so it covers every case, including any without a constant
     * above.
     */
    val all: Set<String> = ReplyStatus.entries.map { it.rawValue }.toSet()
}
