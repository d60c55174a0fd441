/*
 * Carries an image-decode outcome across a byte stream: `write` emits a magic number, then either
 * -1 with the MIME type, dimensions and length-prefixed image and thumbnail, or a rejection
 * ordinal. `read` parses the fields in the same order, checking each before trusting it, so the
 * two methods must change together.
 */
package ai.galdator.app.imaging

import ai.galdator.app.imaging.ImageRejection.DECODER_FAILED
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/** The result of an image decode in serialized form: a magic number, then
 *  either -1 followed by the decoded image, or the ordinal of a rejection. */
sealed interface ImageDecodeFrame {

    /** @param mime jpeg or png, the only types [read] accepts. */
    data class Decoded(
        val mime: String,
        val width: Int,
        val height: Int,
        val image: ByteArray,
        val thumbnail: ByteArray,
    ) : ImageDecodeFrame {
        /**
         * Arrays are compared by content, because a data class would otherwise compare them by
         * reference.
         */
        override fun equals(other: Any?) = other is Decoded && mime == other.mime &&
            width == other.width && height == other.height &&
            image.contentEquals(other.image) && thumbnail.contentEquals(other.thumbnail)
        /**
         * Only the dimensions are hashed, which stays consistent with equals because equal frames
         * always share them.
         */
        override fun hashCode() = 31 * width + height
    }

    data class Rejected(val why: ImageRejection) : ImageDecodeFrame

    companion object {
        /** Largest image or thumbnail accepted when reading a frame. */
        private const val MAX_OUT = 20 * 1024 * 1024

        @Throws(IOException::class)
        fun write(frame: ImageDecodeFrame, out: OutputStream) {
            // The caller keeps ownership of the stream and it is never closed here, so the flush
            // below is what pushes the buffered bytes out.
            val d = DataOutputStream(if (out is BufferedOutputStream) out else BufferedOutputStream(out))
            d.writeInt(MAGIC)
            when (frame) {
                is Decoded -> {
                    // -1 marks a decoded image, since a rejection ordinal is never negative.
                    d.writeInt(-1)
                    d.writeUTF(frame.mime)
                    d.writeInt(frame.width); d.writeInt(frame.height)
                    d.writeInt(frame.image.size); d.write(frame.image)
                    d.writeInt(frame.thumbnail.size); d.write(frame.thumbnail)
                }
                is Rejected -> d.writeInt(frame.why.ordinal)
            }
            d.flush()
        }

        /** Fails closed: anything that isn't a well-formed frame is a rejection,
         *  never a crash. */
        fun read(input: InputStream): ImageDecodeFrame = try {
            val d = DataInputStream(if (input is BufferedInputStream) input else BufferedInputStream(input))
            if (d.readInt() != MAGIC) Rejected(DECODER_FAILED)
            else {
                val code = d.readInt()
                // An ordinal past the end of the enum falls back to DECODER_FAILED, so both sides
                // must agree on the enum's order.
                if (code >= 0) Rejected(ImageRejection.entries.getOrNull(code) ?: DECODER_FAILED)
                else {
                    val mime = d.readUTF()
                    if (mime != "image/jpeg" && mime != "image/png") Rejected(DECODER_FAILED)
                    else {
                        val w = d.readInt(); val h = d.readInt()
                        if (w !in 1..ImageCaps.MAX_LONG_SIDE || h !in 1..ImageCaps.MAX_LONG_SIDE)
                            Rejected(DECODER_FAILED)
                        else {
                            // The length is checked before allocating, and `return` leaves `read`
                            // itself. A length of 0, or 20971521, is rejected without an
                            // allocation.
                            val img = ByteArray(d.readInt().also { n -> if (n !in 1..MAX_OUT) return Rejected(DECODER_FAILED) })
                            // A short stream makes readFully throw, which the catch turns into a
                            // rejection.
                            d.readFully(img)
                            val thumb = ByteArray(d.readInt().also { n -> if (n !in 1..MAX_OUT) return Rejected(DECODER_FAILED) })
                            d.readFully(thumb)
                            Decoded(mime, w, h, img, thumb)
                        }
                    }
                }
            }
        } catch (_: Throwable) {
            // Catching Throwable also covers errors such as running out of memory.
            Rejected(DECODER_FAILED)
        }

        private const val MAGIC: Int = 0x7E1DEC0D
    }
}
