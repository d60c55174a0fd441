package ai.galdator.app

import ai.galdator.app.imaging.OnDeviceImage

// Bound reference to the image's prepare step, applied to raw image bytes.
internal fun sendCapped(image: OnDeviceImage): (ByteArray) -> ByteArray? = image::prepare
