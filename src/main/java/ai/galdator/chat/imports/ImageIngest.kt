package ai.galdator.chat.imports

/** Turns an imported image's data URL into a staged attachment file. */
interface ImageIngest {
    /** The staged image for [attachmentId], or null when [payload] is not a decodable image. */
    suspend fun ingest(payload: String, attachmentId: String): IngestedImage?
}
