package ai.galdator.app.imaging

/**
 * Native bindings to the Wuffs image decoder.
 */
object WuffsImages {

    /** True when the native decoder loaded, so a missing library degrades instead of crashing. */
    val available: Boolean

    init {
        available = try {
            // A missing library throws UnsatisfiedLinkError, which is an Error rather than an
            // Exception, hence Throwable. Check available before calling probe or decodeRgba.
            System.loadLibrary("galdator_wuffs")
            true
        } catch (e: Throwable) {
            false
        }
    }

    /** Read the image's header information from its bytes without decoding pixel data. */
    @JvmStatic
    external fun probe(bytes: ByteArray): IntArray?

    /** Decode the image to RGBA bytes of the given dimensions. */
    @JvmStatic
    external fun decodeRgba(bytes: ByteArray, width: Int, height: Int): ByteArray?
}
