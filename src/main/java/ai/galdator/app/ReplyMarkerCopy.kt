package ai.galdator.app

import ai.galdator.chat.ReplyMarker
import ai.galdator.chat.SentBeforeConfirmed

/**
 * The words shown for each marker a reply bubble can carry.
 */
object ReplyMarkerCopy {
    const val SENT_WHILE_CHECKING = "sent while near.ai's hardware was still being checked"
    const val CHECK_FAILED_AFTER_SEND = "near.ai's hardware failed its check after this was sent. treat this reply as not private."
    const val DIDNT_FINISH = "this reply didn't finish."
    const val STOPPED = "you stopped this reply."
    const val CUT_SHORT = "this reply was cut short."
    const val DECRYPT_FAILED = "this reply couldn't be decrypted, so it isn't shown."

    /** The copy for a marker id the bubble is currently carrying, or null. */
    fun text(id: String): String? = when (id) {
        // Raw values from both marker types share this one lookup, so they must not collide; the
        // first matching branch wins.
        SentBeforeConfirmed.Mark.SENT_WHILE_CHECKING.rawValue -> SENT_WHILE_CHECKING
        SentBeforeConfirmed.Mark.CHECK_FAILED_AFTER_SEND.rawValue -> CHECK_FAILED_AFTER_SEND
        ReplyMarker.DIDNT_FINISH.rawValue -> DIDNT_FINISH
        ReplyMarker.STOPPED.rawValue -> STOPPED
        ReplyMarker.CUT_SHORT.rawValue -> CUT_SHORT
        ReplyMarker.DECRYPT_FAILED.rawValue -> DECRYPT_FAILED
        else -> null
    }

    /** Retry is offered only for a reply that didn't finish. */
    fun offersRetry(id: String?): Boolean = id == ReplyMarker.DIDNT_FINISH.rawValue
}
