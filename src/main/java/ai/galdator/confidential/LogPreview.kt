package ai.galdator.confidential

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import kotlin.text.Charsets

/** Default preview length for log output. */
const val LOG_PREVIEW_LIMIT = 2048

/**
 * A short text preview of a payload for log output: at most [limit] of the leading bytes (by default
 * [LOG_PREVIEW_LIMIT]). Because a truncation can land mid-codepoint, the cut is nudged back at most 3
 * bytes to the longest prefix that is still valid UTF-8; a payload that is independently not UTF-8
 * (compressed, binary) renders as `<binary, N bytes>`. A truncated preview is annotated with how many
 * bytes were dropped.
 */
fun ByteArray.previewForLog(limit: Int = LOG_PREVIEW_LIMIT): String {
    // A negative limit acts as 0, so the preview is empty and every byte is reported as truncated.
    val max = limit.coerceAtLeast(0)
    // With 5000 bytes and the default limit, head holds the first 2048 and the note reads "+2952
    // bytes truncated".
    val head = copyOfRange(0, minOf(max, size))

    // Find the longest valid-UTF-8 prefix of `head`, nudging the cut back at most 3 bytes (a UTF-8 char
    // is 1-4 bytes) so a mid-codepoint split doesn't fail the whole preview. Try the exact cut first.
    val text = (0..minOf(3, head.size))
        .firstNotNullOfOrNull { back -> strictUtf8(head.copyOfRange(0, head.size - back)) }
        ?: return "<binary, $size bytes>"  // not UTF-8 (nudging didn't help)

    // Annotate only when we actually cut bytes (length over the limit).
    return if (size > max) "$text… (+${size - max} bytes truncated)" else text
}

/** Decodes [bytes] as UTF-8 strictly, or null if they are not valid UTF-8. */
private fun strictUtf8(bytes: ByteArray): String? = try {
    // A fresh decoder per call, since decoders keep state. REPORT makes bad bytes throw instead of
    // becoming replacement characters.
    Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes))
        .toString()
} catch (e: CharacterCodingException) {
    null
}
