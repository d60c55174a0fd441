package ai.galdator.app.imaging

/**
 * The formats [WuffsImages]' bridge decodes, sniffed by their magic bytes.
 */
enum class ImageFormat(val mime: String) {
    JPEG("image/jpeg"),
    PNG("image/png"),
    GIF("image/gif"),
    BMP("image/bmp");

    companion object {
        /** Sniffs bytes to a supported format; null if it isn't one. */
        fun sniff(bytes: ByteArray): ImageFormat? {
            // A JPEG starts with FF D8 FF: the start-of-image marker and the first byte of the
            // next marker.
            if (bytes.size >= 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte()) {
                return JPEG
            }
            if (bytes.size >= 8 && bytes.copyOfRange(0, 8).contentEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 0x0D, 0x0A, 0x1A, 0x0A))) {
                return PNG
            }
            if (bytes.size >= 6 && (bytes.copyOfRange(0, 6).decodeToString() == "GIF87a" || bytes.copyOfRange(0, 6).decodeToString() == "GIF89a")) {
                return GIF
            }
            // 26 bytes is the smallest BMP: a 14-byte file header plus a 12-byte core header.
            if (bytes.size >= 26 && bytes[0] == 'B'.code.toByte() && bytes[1] == 'M'.code.toByte()) {
                return BMP
            }
            return null
        }
    }
}
