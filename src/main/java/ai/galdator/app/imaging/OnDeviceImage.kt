package ai.galdator.app.imaging

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import kotlin.math.max

/**
 * Prepares a stored attachment for on-device use: decode just enough to know
 * the size, decimate by a power of two, then scale to the long-side ceiling
 * and re-encode as JPEG. The stored bytes are left untouched.
 */
object OnDeviceImage {
    /** Long-side ceiling, in pixels, of the prepared image. */
    const val LONG_SIDE = 768

    /** The JPEG bytes of the prepared image, or null when the image won't decode. */
    fun prepare(stored: ByteArray): ByteArray? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(stored, 0, stored.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= LONG_SIDE) {
            sample *= 2
        }
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val decimated = BitmapFactory.decodeByteArray(stored, 0, stored.size, opts) ?: return null
        val (w, h) = ImageCaps.targetSize(decimated.width, decimated.height, LONG_SIDE)
        val scaled = if (w != decimated.width || h != decimated.height) {
            Bitmap.createScaledBitmap(decimated, w, h, true)
        } else {
            decimated
        }
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, ImageCaps.JPEG_QUALITY, out)
        return out.toByteArray()
    }
}
