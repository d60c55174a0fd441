package ai.galdator.app

import ai.galdator.app.imaging.ImageDecodeFrame

/** Suspending source that yields no frames. */
private fun emptyAttachFrames(): suspend () -> List<ImageDecodeFrame> = { emptyList() }
