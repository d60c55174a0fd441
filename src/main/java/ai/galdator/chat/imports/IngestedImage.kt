package ai.galdator.chat.imports

import java.io.File

/** An image whose full bytes have been written to a file. */
class IngestedImage(
    val mime: String,
    val width: Int,
    val height: Int,
    /** Small bytes kept for the placeholder. */
    val thumbnail: ByteArray,
    /** Where the full bytes were spilled. */
    val pending: File,
    val relativePath: String,
)
