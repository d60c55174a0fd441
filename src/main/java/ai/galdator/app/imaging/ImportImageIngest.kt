package ai.galdator.app.imaging

import ai.galdator.app.ChatImportRunner
import ai.galdator.chat.AttachmentFiles
import ai.galdator.chat.imports.ImageIngest
import ai.galdator.chat.imports.IngestedImage
import ai.galdator.chat.imports.StoredSource
import java.security.MessageDigest

/**
 * Decodes an imported data-URL image, writes the decoded image bytes to a
 * pending attachment file and describes it; returns null when the payload is
 * not decodable image data.
 */
class ImportImageIngest(
    private val decoder: ImageDecoderPort,
    private val files: AttachmentFiles,
) : ImageIngest {
    override suspend fun ingest(payload: String, attachmentId: String): IngestedImage? {
        val bytes = (DataUrl.decode(payload) as? DataUrl.Result.Bytes)?.bytes ?: return null
        val decoded = decoder.decode(bytes) as? ImageDecodeFrame.Decoded ?: return null
        val ext = if (decoded.mime == "image/png") "png" else "jpg"
        val file = files.newPending(ext)
        file.writeBytes(decoded.image)
        return IngestedImage(
            mime = decoded.mime,
            width = decoded.width,
            height = decoded.height,
            thumbnail = decoded.thumbnail,
            pending = file,
            relativePath = fileName(attachmentId, ext),
        )
    }

    companion object {
        /** Stable attachment file name derived from the SHA-256 digest of the
         *  attachment id, truncated to 32 characters. */
        fun fileName(attachmentId: String, ext: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(attachmentId.encodeToByteArray())
                .joinToString("") { "%02x".format(it) }
            return "${digest.take(32)}.$ext"
        }

        /** Exposes the import runner's source encoder for tests. */
        val encodeSourcesForTest: (List<StoredSource>) -> String = ChatImportRunner.encodeSources
    }
}
