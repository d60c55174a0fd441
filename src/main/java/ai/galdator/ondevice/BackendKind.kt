package ai.galdator.ondevice

/** On-device inference backends a ladder can try. */
enum class BackendKind { GPU, NPU, GOOGLE_TENSOR, CPU }
