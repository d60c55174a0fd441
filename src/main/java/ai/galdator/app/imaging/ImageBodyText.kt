/*
 * Rewrites a request body for display. Each quoted base64 image data URL is replaced by a quoted
 * line from ImageCopy.requestLine, built from the subtype, the decoded byte count and the pixel
 * size. A payload that fails to decode reports 0 bytes and 0x0.
 */
package ai.galdator.app.imaging

import java.util.Base64

object ImageBodyText {

  private val dataUrl = Regex("\"data:image/([a-z]+);base64,([A-Za-z0-9+/=]+)\"")

  fun summarize(body: String): String = dataUrl.replace(body) { m ->
    val bytes = runCatching { Base64.getDecoder().decode(m.groupValues[2]) }.getOrNull()
    val (w, h) = bytes?.let { size(it) } ?: (0 to 0)
    "\"${ImageCopy.requestLine(m.groupValues[1], bytes?.size ?: 0, w, h)}\""
  }

  private fun u16(b: ByteArray, i: Int) = ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)
  private fun u32(b: ByteArray, i: Int) = (u16(b, i) shl 16) or u16(b, i + 2)

  internal fun size(b: ByteArray): Pair<Int, Int>? = when {
    b.size >= 24 && ImageFormat.sniff(b) == ImageFormat.PNG -> u32(b, 16) to u32(b, 20)
    ImageFormat.sniff(b) == ImageFormat.JPEG -> {
      var i = 2
      var found: Pair<Int, Int>? = null
      while (i + 9 < b.size) {
        if (b[i].toInt() and 0xFF != 0xFF) break
        val m = b[i + 1].toInt() and 0xFF
        // Start-of-frame markers C0 to C3 store the height at offset +5 and the width at +7, so
        // the pair is swapped to give width to height.
        if (m in 0xC0..0xC3) { found = u16(b, i + 7) to u16(b, i + 5); break }
        if (m == 0xD9 || m == 0xDA) break
        i += 2 + u16(b, i + 2)
      }
      found
    }
    else -> null
  }
}
