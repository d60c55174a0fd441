package ai.galdator.app.imaging

/**
 * Why an incoming photo was not accepted.
 */
enum class ImageRejection {
    /**
     * Declaration order fixes ordinal and compareTo, so moving an entry changes both.
     */
    NOT_AN_IMAGE_URL,

    /** The payload is not valid base64. */
    BAD_BASE64,

    /** Over the byte cap. */
    TOO_MANY_BYTES,

    /** Not a supported photo format. */
    UNSUPPORTED_FORMAT,

    /** Inside the byte cap, but over the pixel budget. */
    TOO_MANY_PIXELS,

    /** Not actually an image. */
    UNREADABLE,

    /** The system decoder rejected the image. */
    DECODER_FAILED,

    /** The decode did not return inside its bound. */
    TIMED_OUT,
}
