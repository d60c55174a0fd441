package ai.galdator.chat

/** Markers shown under a reply, identified by a string key. */
enum class ReplyMarker(val rawValue: String) {
    /**
     * Keys must stay distinct so each key maps back to one marker.
     */
    DIDNT_FINISH("marker.didntFinish"),
    STOPPED("marker.stopped"),
    CUT_SHORT("marker.cutShort"),
    DECRYPT_FAILED("marker.decryptFailed"),
}
