/*
 * Holds fixed limits for image import, plus the scaling rule that fits an image's longer side
 * within a bound while keeping its aspect ratio.
 */
package ai.galdator.app.imaging

object ImageCaps {

  const val MAX_PIXELS = 50_000_000L

  const val MAX_BYTES = 20 shl 20

  const val MAX_LONG_SIDE = 2048

  const val MAX_SIDE = 16_384

  const val DECODE_TIMEOUT_MS = 15_000L

  const val JPEG_QUALITY = 85

  const val CLOUD_PER_SEND = 10

  const val ON_DEVICE_PER_SEND = 10

  const val PER_IMPORTED_MESSAGE = 10

  @Suppress("UNUSED_PARAMETER")
  fun perSend(onDevice: Boolean): Int = CLOUD_PER_SEND

  const val THUMB_LONG_SIDE = 256

  fun targetSize(width: Int, height: Int, longSide: Int = MAX_LONG_SIDE): Pair<Int, Int> {
    require(width > 0 && height > 0)
    val current = maxOf(width, height)
    if (current <= longSide) return width to height
    // Short side scaled by longSide / current, rounded half up, never below 1 px.
    val short = maxOf(1L, (minOf(width, height).toLong() * longSide * 2L + current) / (current.toLong() * 2L)).toInt()
    return if (width >= height) longSide to short else short to longSide
  }
}
