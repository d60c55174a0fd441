/*
 * Walks the JPEG marker segments that follow SOI until an APP1 segment yields an orientation. It
 * then reads the TIFF header inside that segment to choose the byte order and find IFD0. Any
 * structural surprise makes the private readers return null, which of turns into 1. runCatching
 * also maps any thrown exception to 1.
 */
package ai.galdator.app.imaging

/**
 * The EXIF orientation tag (1..8), read from a JPEG's APP1/Exif segment.
 *
 * Pure and best-effort: a missing/short/unparseable tag returns 1 (normal).
 * Handles both little- and big-endian TIFF, follows no sub-IFD.
 */
object ExifOrientation {

  fun of(jpeg: ByteArray): Int = runCatching { read(jpeg) }.getOrNull()?.takeIf { it in 1..8 } ?: 1

  private fun read(b: ByteArray): Int? {
    if (b.size < 4 || b[0] != 0xFF.toByte() || b[1] != 0xD8.toByte()) return null
    var i = 2
    while (i + 4 <= b.size) {
      if (b[i] != 0xFF.toByte()) return null
      val marker = b[i + 1].toInt() and 0xFF
      if (marker == 0xD9 || marker == 0xDA) return null // EOI / SOS: no EXIF before pixels
      val segLen = ((b[i + 2].toInt() and 0xFF) shl 8) or (b[i + 3].toInt() and 0xFF)
      if (segLen < 2 || i + 2 + segLen > b.size) return null
      // An APP1 segment that is not Exif, or that has no orientation entry, does not end the
      // search; the walk moves on to the next segment.
      if (marker == 0xE1) exif(b, i + 4, segLen - 2)?.let { return it }
      i += 2 + segLen
    }
    return null
  }

  private fun exif(b: ByteArray, start: Int, length: Int): Int? {
    val end = start + length
    if (length < 14 || end > b.size) return null
    if (b[start] != 'E'.code.toByte() || b[start + 1] != 'x'.code.toByte() ||
      b[start + 2] != 'i'.code.toByte() || b[start + 3] != 'f'.code.toByte() ||
      b[start + 4] != 0.toByte() || b[start + 5] != 0.toByte()
    ) {
      return null
    }
    val t = start + 6 // TIFF header
    val little = when {
      b[t] == 'I'.code.toByte() && b[t + 1] == 'I'.code.toByte() -> true
      b[t] == 'M'.code.toByte() && b[t + 1] == 'M'.code.toByte() -> false
      else -> return null
    }
    // Both readers refuse positions outside this segment's TIFF block, so offsets taken from the
    // file cannot read past it.
    fun u16(pos: Int): Int? {
      if (pos < t || pos + 2 > end) return null
      val a = b[pos].toInt() and 0xFF
      val x = b[pos + 1].toInt() and 0xFF
      return if (little) a or (x shl 8) else (a shl 8) or x
    }
    fun u32(pos: Int): Long? {
      if (pos < t || pos + 4 > end) return null
      val v = (0 until 4).fold(0L) { acc, k -> acc or ((b[pos + k].toLong() and 0xFF) shl (if (little) 8 * k else 24 - 8 * k)) }
      return v
    }
    if (u16(t + 2) != 42) return null
    // The IFD0 offset is relative to the TIFF header, and values below 8 would overlap the header
    // itself.
    val ifd = u32(t + 4)?.takeIf { it >= 8 && t + it < end }?.let { t + it.toInt() } ?: return null
    val n = u16(ifd) ?: return null
    for (k in 0 until n.coerceAtMost(512)) {
      val e = ifd + 2 + k * 12
      if (u16(e) == 0x0112) {
        if (u16(e + 2) != 3) return null // SHORT
        // A SHORT value sits in the first two bytes of the 4-byte value field. With "II" order,
        // the bytes 06 00 read as 6.
        return u16(e + 8)
      }
    }
    return null
  }
}
