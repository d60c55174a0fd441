package ai.galdator.app.imaging

/**
 * Decodes an image: [decode] answers either a decoded frame or the rejection
 * that stopped it.
 */
interface ImageDecoderPort {
    /**
     * Rejections come back as a frame value rather than an exception.
     */
    suspend fun decode(bytes: ByteArray): ImageDecodeFrame
}
