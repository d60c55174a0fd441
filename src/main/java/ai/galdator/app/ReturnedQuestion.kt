package ai.galdator.app

import ai.galdator.app.imaging.ImageDecodeFrame

/** A sent question handed back to the composer for editing, with its image drafts decoded. */
data class ReturnedQuestion(val text: String, val images: List<ImageDecodeFrame.Decoded>)
