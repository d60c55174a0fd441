package ai.galdator.app.imaging

import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.os.IBinder
import android.os.ParcelFileDescriptor
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer

/**
 * Bound service that decodes image bytes handed over by file descriptor.
 *
 * [decode] is the entire surface. It reads the input fd, decodes and re-encodes
 * the image, writes the resulting frame to the output fd, and returns an int
 * **rejection ordinal**: `-1` for a decoded frame, else the [ImageRejection] ordinal.
 */
class ImageDecodeService : Service() {

    private val binder = object : IImageDecodeService.Stub() {
        override fun decode(
            input: ParcelFileDescriptor,
            output: ParcelFileDescriptor,
            maxLongSide: Int,
            thumbLongSide: Int,
        ): Int {
            // Any failure while reading or decoding becomes DECODER_FAILED; a failed
            // write of the frame is ignored.
            val frame = runCatching {
                ParcelFileDescriptor.AutoCloseInputStream(input).use {
                    decodeFrame(readCapped(it), maxLongSide, thumbLongSide)
                }
            }.getOrElse { ImageDecodeFrame.Rejected(ImageRejection.DECODER_FAILED) }
            runCatching {
                ParcelFileDescriptor.AutoCloseOutputStream(output).use { ImageDecodeFrame.write(frame, it) }
            }
            // Returns -1 for any decoded frame and the rejection's ordinal otherwise, even when
            // writing the frame to the output fd failed.
            return (frame as? ImageDecodeFrame.Rejected)?.why?.ordinal ?: -1
        }

        override fun crashForTest() {
        }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    companion object {
        /**
         * Read the whole input up to 20 MiB, and no further. `null` is "over budget",
         * which is a rejection, not an error. Internal so a JVM test can drive it
         * without a binder transaction.
         */
        internal fun readCapped(input: InputStream): ByteArray? {
            val out = ByteArrayOutputStream()
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) return out.toByteArray()
                out.write(buf, 0, n)
                // Give up as soon as the buffered bytes pass the cap.
                if (out.size() > ImageCaps.MAX_BYTES) return null
            }
        }

        /**
         * The whole decode, without any binder: bytes in, one frame out.
         * Null bytes mean the input was over the read cap.
         */
        internal fun decodeFrame(
            bytes: ByteArray?,
            maxLongSide: Int,
            thumbLongSide: Int,
        ): ImageDecodeFrame {
            if (bytes == null) return ImageDecodeFrame.Rejected(ImageRejection.TOO_MANY_BYTES)
            val format = ImageFormat.sniff(bytes)
            if (format == null) {
                // Not a wuffs format: try the platform decoder, otherwise the
                // format is unsupported.
                val platform = PlatformImageFormat.sniff(bytes)
                    ?: return ImageDecodeFrame.Rejected(ImageRejection.UNSUPPORTED_FORMAT)
                return platformFrame(bytes, platform, maxLongSide, thumbLongSide)
            }
            if (!WuffsImages.available) return ImageDecodeFrame.Rejected(ImageRejection.DECODER_FAILED)
            // Dimensions before pixels: refuse an oversized canvas before any of it
            // is decoded.
            val dims = WuffsImages.probe(bytes)
                ?: return ImageDecodeFrame.Rejected(ImageRejection.UNREADABLE)
            val (w, h) = dims
            if (w <= 0 || h <= 0) return ImageDecodeFrame.Rejected(ImageRejection.UNREADABLE)
            // Each side is capped at 16384 and the area at 50 million, so 8000 x 7000 (56,000,000)
            // is refused though both sides pass. The area is computed in Long so it cannot wrap.
            if (w > 16384 || h > 16384 || w.toLong() * h > 50_000_000L) {
                return ImageDecodeFrame.Rejected(ImageRejection.TOO_MANY_PIXELS)
            }
            val rgba = WuffsImages.decodeRgba(bytes, w, h)
                ?: return ImageDecodeFrame.Rejected(ImageRejection.UNREADABLE)
            // The buffer must hold exactly four bytes per pixel, because copyPixelsFromBuffer
            // throws when it is shorter than the bitmap.
            if (rgba.size.toLong() != w.toLong() * h * 4) {
                return ImageDecodeFrame.Rejected(ImageRejection.UNREADABLE)
            }
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgba))

            // EXIF orientation applies to JPEG only, and before scaling so the
            // thumbnail agrees with the full image.
            val oriented = if (format == ImageFormat.JPEG) {
                oriented(bitmap, ExifOrientation.of(bytes))
            } else {
                bitmap
            }
            // JPEG never carries alpha. For other formats the alpha byte is every fourth, starting
            // at index 3.
            val alpha = format != ImageFormat.JPEG && hasTransparency(rgba)
            return reencoded(oriented, alpha, maxLongSide, thumbLongSide)
        }

        /** Formats [ImageFormat] does not sniff: decoded by the platform [ImageDecoder],
         *  under the same pixel cap. */
        private fun platformFrame(
            bytes: ByteArray,
            format: PlatformImageFormat,
            maxLongSide: Int,
            thumbLongSide: Int,
        ): ImageDecodeFrame {
            // Why it failed, set inside the decoder callback before it throws.
            var reason = ImageRejection.UNREADABLE
            // An exception thrown inside the header listener aborts decodeBitmap before pixels are
            // allocated. reason holds whatever the listener set last.
            var bitmap = try {
                ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(bytes))) { decoder, info, _ ->
                    if (!format.matches(info.mimeType)) {
                        reason = ImageRejection.UNSUPPORTED_FORMAT
                        throw IllegalStateException("not $format")
                    }
                    val (w, h) = info.size.width to info.size.height
                    // Refuse the dimensions before a single pixel is allocated.
                    if (w <= 0 || h <= 0) {
                        throw IllegalStateException("no size")
                    }
                    if (w > 16384 || h > 16384 || w.toLong() * h > 50_000_000L) {
                        reason = ImageRejection.TOO_MANY_PIXELS
                        throw IllegalStateException("over the pixel cap")
                    }
                    // A software allocation keeps the pixels readable by copy and getPixels below;
                    // a hardware bitmap cannot be read that way.
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                    val (tw, th) = ImageCaps.targetSize(w, h, maxLongSide)
                    decoder.setTargetSize(tw, th)
                }
            } catch (e: Exception) {
                // Any decoder exception lands here. A zero size, or a failure the listener never
                // saw, keeps the UNREADABLE default.
                return ImageDecodeFrame.Rejected(reason)
            }
            // The decoder may return another config, such as RGB_565; later steps assume
            // ARGB_8888.
            if (bitmap.config != Bitmap.Config.ARGB_8888) {
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false)
                    ?: return ImageDecodeFrame.Rejected(ImageRejection.UNREADABLE)
            }
            // The pixel scan only runs when the bitmap reports alpha; an opaque-config bitmap
            // skips it.
            val alpha = bitmap.hasAlpha() && run {
                val px = IntArray(bitmap.width * bitmap.height)
                bitmap.getPixels(px, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                // The top byte of each packed int is alpha; any value below 0xFF counts as
                // transparency.
                px.any { (it ushr 24) != 0xFF }
            }
            return reencoded(bitmap, alpha, maxLongSide, thumbLongSide)
        }

        /** The shared tail: scale to the caps, encode the full and its thumbnail. */
        private fun reencoded(
            src: Bitmap,
            alpha: Boolean,
            maxLongSide: Int,
            thumbLongSide: Int,
        ): ImageDecodeFrame {
            val (w, h) = ImageCaps.targetSize(src.width, src.height, maxLongSide)
            // When the image is already within the cap, the source is encoded without a scaled
            // copy.
            val full = if (w != src.width || h != src.height) {
                Bitmap.createScaledBitmap(src, w, h, true)
            } else {
                src
            }
            // With alpha the full image is PNG, matching the mime type below; otherwise it is
            // JPEG.
            val fullBytes = encode(full, alpha)
            // The thumbnail is scaled from the capped image, not the source, so it never exceeds
            // the full size.
            val (tw, th) = ImageCaps.targetSize(full.width, full.height, thumbLongSide)
            val thumb = Bitmap.createScaledBitmap(full, tw, th, true)
            // The thumbnail is always JPEG, so transparency is composited onto white
            // first; JPEG has no alpha channel.
            val thumbBytes = encode(if (alpha) onWhite(thumb) else thumb, png = false)
            return ImageDecodeFrame.Decoded(
                if (alpha) "image/png" else "image/jpeg",
                full.width,
                full.height,
                fullBytes,
                thumbBytes,
            )
        }

        private fun hasTransparency(rgba: ByteArray): Boolean {
            var i = 3
            while (i < rgba.size) {
                if (rgba[i] != 0xFF.toByte()) return true
                i += 4
            }
            return false
        }

        /** EXIF orientation: the pixels to upright. `1` and unrecognized values leave
         *  the pixels as they are. */
        private fun oriented(b: Bitmap, orientation: Int): Bitmap {
            if (orientation == 1) return b
            val m = Matrix()
            when (orientation) {
                2 -> m.setScale(-1f, 1f)
                3 -> m.setRotate(180f)
                4 -> m.setScale(1f, -1f)
                // Orientations 5 and 7 are a rotation plus a mirror. 5, 6, 7 and 8 swap width and
                // height.
                5 -> {
                    m.setRotate(90f)
                    m.postScale(-1f, 1f)
                }
                6 -> m.setRotate(90f)
                7 -> {
                    m.setRotate(-90f)
                    m.postScale(-1f, 1f)
                }
                8 -> m.setRotate(-90f)
            }
            // An unrecognized value leaves the matrix as identity, so the pixels are not
            // transformed.
            return Bitmap.createBitmap(b, 0, 0, b.width, b.height, m, true)
        }

        /** White beneath transparency, since JPEG has no alpha plane. */
        private fun onWhite(b: Bitmap): Bitmap {
            val out = Bitmap.createBitmap(b.width, b.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(out)
            canvas.drawColor(android.graphics.Color.WHITE)
            // Drawing over white blends semi-transparent pixels toward white instead of losing
            // their alpha.
            canvas.drawBitmap(b, 0f, 0f, null)
            return out
        }

        private fun encode(b: Bitmap, png: Boolean): ByteArray {
            val out = ByteArrayOutputStream()
            // Quality 85 applies to JPEG; PNG ignores it.
            b.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, ImageCaps.JPEG_QUALITY, out)
            return out.toByteArray()
        }
    }
}
