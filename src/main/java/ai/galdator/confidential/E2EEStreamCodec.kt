package ai.galdator.confidential

/**
 * Transport-free E2EE request/response helpers for the streaming path.
 *
 * Stateless: the E2EE session is owned by [E2EEPeer]; this type only wraps
 * one so the stream's ciphertext handling reads as a unit. It never touches
 * a socket.
 */
class E2EEStreamCodec(val peer: E2EEPeer) {

    /** Headers supplied by the peer for this send. */
    val headers: Map<String, String> get() = peer.headers

    /**
     * Decrypts one streamed content field. Returns null when the value
     * fails to decrypt, so such a field is skipped rather than aborting
     * the stream.
     */
    fun decryptField(ciphertext: String): String? =
        runCatching { peer.decrypt(ciphertext) }.getOrNull()

    /**
     * The body to transmit the send POST with: the encrypted body when the
     * peer changed it, else null when the peer returned [body] unchanged.
     */
    fun encryptedBodyIfChanged(body: ByteArray): ByteArray? {
        // The peer may return its input unchanged, so the result is compared byte for byte below
        // rather than assumed encrypted.
        val encrypted = peer.encryptRequestBody(body)
        // Null tells the caller to send the original body as is.
        return if (encrypted.contentEquals(body)) null else encrypted
    }
}
