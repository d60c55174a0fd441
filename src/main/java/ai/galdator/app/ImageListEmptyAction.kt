package ai.galdator.app

import ai.galdator.app.imaging.ImageDecodeFrame

// Suspend action that turns decoded images into no chat images.
internal val imageListEmptyAction: suspend (String, List<ImageDecodeFrame.Decoded>) -> List<ChatImage> =
    { _, _ -> emptyList() }
