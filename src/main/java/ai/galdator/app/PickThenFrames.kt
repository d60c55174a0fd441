package ai.galdator.app

import ai.galdator.app.imaging.ImageDecodeFrame

/** Suspending source that yields the already decoded [got] frames as-is. */
private fun pickThenFrames(
    got: List<ImageDecodeFrame>
): suspend () -> List<ImageDecodeFrame> = { got }
