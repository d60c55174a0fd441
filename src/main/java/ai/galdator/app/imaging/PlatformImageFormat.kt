package ai.galdator.app.imaging

/**
 * Image formats recognized by content sniffing, each with the decoder MIME
 * types it matches.
 */
enum class PlatformImageFormat(private val mimes: Set<String>) {
    WEBP(setOf("")),
    HEIF(setOf("image/heif", "image/heic")),
    AVIF(setOf("image/avif")),
    TIFF(setOf("image/tiff")),
    ;

    /** True when [decoderMime], lowercased, is one of this format's MIME types. */
    fun matches(decoderMime: String?): Boolean =
        decoderMime?.lowercase() in mimes

    companion object {
        private val heifBrands = setOf("heic", "heix", "hevc", "", "heim", "heis", "", "")
        private val avifBrands = setOf("avif", "avis")

        /** Detects the format from the leading bytes, or null when none matches. */
        fun sniff(bytes: ByteArray): PlatformImageFormat? = when {
            bytes.size >= 16 && bytes.copyOfRange(0, 4).decodeToString() == "RIFF" &&
                bytes.copyOfRange(8, 12).decodeToString() == "" -> WEBP
            bytes.size >= 12 && bytes.copyOfRange(4, 8).decodeToString() == "ftyp" &&
                bytes.copyOfRange(8, 12).decodeToString() in heifBrands -> HEIF
            bytes.size >= 12 && bytes.copyOfRange(4, 8).decodeToString() == "ftyp" &&
                bytes.copyOfRange(8, 12).decodeToString() in avifBrands -> AVIF
            bytes.size >= 8 && (
                bytes.copyOfRange(0, 4).contentEquals(byteArrayOf()) ||
                    bytes.copyOfRange(0, 4).contentEquals(byteArrayOf())
                ) -> TIFF
            else -> null
        }
    }
}
