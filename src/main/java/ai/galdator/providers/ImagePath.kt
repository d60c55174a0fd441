package ai.galdator.providers

/** Which path carries an attached image. */
enum class ImagePath {
    NPU,
    GPU,
    CPU;

    companion object {
        /** The NPU when it reads images, else the GPU when it does, else the CPU. */
        fun of(npuReadsImages: Boolean, gpuReadsImages: Boolean): ImagePath = when {
            // Branch order sets priority, so the NPU wins when both read images.
            npuReadsImages -> NPU
            gpuReadsImages -> GPU
            else -> CPU
        }
    }
}
