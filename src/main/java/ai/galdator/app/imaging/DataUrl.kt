/*
 * Turns a data URL into image bytes or a rejection reason by checking, in order: the data: prefix
 * and a comma, exactly one base64 parameter on an image/ type, a type listed in the table, the
 * payload length, base64 validity, byte size, and whether the sniffed content matches the declared
 * format. Each check returns on its first failure, so the reported reason is the earliest one that
 * applies.
 */
package ai.galdator.app.imaging

import java.util.Base64

object DataUrl {

  sealed interface Result {
    class Bytes(val bytes: ByteArray, val format: ImageFormat) : Result
    data class Rejected(val why: ImageRejection) : Result
  }

  private val declaredTypes: Map<String, ImageFormat> = mapOf(
    "image/jpeg" to ImageFormat.JPEG,
    "image/jpg" to ImageFormat.JPEG,
    "image/png" to ImageFormat.PNG,
    "image/gif" to ImageFormat.GIF,
  )

  fun decode(url: String): Result {
    if (!url.startsWith("data:")) return Result.Rejected(ImageRejection.NOT_AN_IMAGE_URL)
    val comma = url.indexOf(',')
    if (comma < 0) return Result.Rejected(ImageRejection.NOT_AN_IMAGE_URL)
    // The metadata is lowercased, so "data:IMAGE/PNG;BASE64," passes. A charset or any other extra
    // parameter gives meta three entries and is rejected.
    val meta = url.substring("data:".length, comma).lowercase().split(';')
    if (meta.size != 2 || meta[1] != "base64" || !meta[0].startsWith("image/")) {
      return Result.Rejected(ImageRejection.NOT_AN_IMAGE_URL)
    }
    val declared = declaredTypes[meta[0]] ?: return Result.Rejected(ImageRejection.UNSUPPORTED_FORMAT)
    val payload = url.substring(comma + 1)
    // Reject over-long payloads before decoding: the limit is the base64
    // length of MAX_BYTES.
    if (payload.length > 27_962_028L) {
      return Result.Rejected(ImageRejection.TOO_MANY_BYTES)
    }
    // Drop every character outside the base64 alphabet; a length that is not
    // a multiple of 4 afterwards is refused.
    val clean = buildString(payload.length) {
      for (c in payload) {
        if (c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c == '+' || c == '/' || c == '=') {
          append(c)
        }
      }
    }
    if (clean.length % 4 != 0) return Result.Rejected(ImageRejection.BAD_BASE64)
    val bytes = try {
      Base64.getDecoder().decode(clean)
    } catch (_: IllegalArgumentException) {
      return Result.Rejected(ImageRejection.BAD_BASE64)
    }
    if (bytes.isEmpty()) return Result.Rejected(ImageRejection.BAD_BASE64)
    if (bytes.size > ImageCaps.MAX_BYTES) return Result.Rejected(ImageRejection.TOO_MANY_BYTES)
    // A PNG payload declared as image/jpeg is refused here, even though both formats are accepted
    // on their own.
    if (ImageFormat.sniff(bytes) != declared) return Result.Rejected(ImageRejection.UNSUPPORTED_FORMAT)
    return Result.Bytes(bytes, declared)
  }
}
