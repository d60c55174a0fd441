package ai.galdator.ondevice

import java.util.Locale

/**
 * Media-/SoC-/hardware-aware on-device backend selection.
 * [order] is text turns, [visionOrder] media turns (CPU is always the bottom rung).
 */
object BackendLadder {

    /** Build.HARDWARE values that mark an Android emulator (CPU-only). */
    private val EMULATORS = setOf("ranchu", "goldfish")

    /** Cap on the CPU rung's context window. */
    const val CPU_CONTEXT_TOKENS = 4096

    /** Generation-thread count used on the CPU rung. */
    private const val CPU_THREADS_DEFAULT = 4

    /**
     * Emulators and SoCs that don't read images on the GPU get a CPU-only ladder. Otherwise GPU is
     * tried first, with CPU as the fallback.
     */
    fun visionOrder(
        socModel: String,
        hardware: String,
    ): List<BackendKind> {
        if (hardware.lowercase(Locale.ROOT) in EMULATORS) return listOf(BackendKind.CPU)
        if (!readsImagesOnGpu(socModel)) return listOf(BackendKind.CPU)
        return listOf(BackendKind.GPU, BackendKind.CPU)
    }

    /** Whether image frames are read on the GPU for this SoC family. */
    fun readsImagesOnGpu(socModel: String): Boolean {
        // Trimmed and lowercased so " SM8650" matches the "sm8" prefix.
        val soc = socModel.trim().lowercase(Locale.ROOT)
        return soc.startsWith("sm8") ||
            soc.startsWith("tensor") ||
            soc.startsWith("gs") ||
            soc.startsWith("zuma")
    }

    /** [full] narrowed to the rungs usable for vision: GPU and CPU, plus NPU when [requireNpu]. */
    fun visionLadder(full: List<BackendKind>, requireNpu: Boolean): List<BackendKind> =
        full.filter {
            it == BackendKind.GPU || it == BackendKind.CPU || (requireNpu && it == BackendKind.NPU)
        }

    /**
     * The emulator check runs before the SoC checks, so an emulator is CPU-only whatever SoC
     * string it reports.
     */
    fun order(socModel: String, hardware: String): List<BackendKind> =
        when {
            hardware.lowercase(Locale.ROOT) in EMULATORS ->
                listOf(BackendKind.CPU)
            isPowerVr(socModel) ->
                listOf(BackendKind.CPU)
            else ->
                listOf(BackendKind.GPU, BackendKind.CPU)
        }

    /** SoCs treated as PowerVR-GPU devices; their text ladder is CPU-only. */
    fun isPowerVr(socModel: String): Boolean =
        socModel.trim().lowercase(Locale.ROOT) == "tensor g5"

    /**
     * socModel is not consulted; every SoC gets the same count.
     */
    fun cpuThreads(socModel: String): Int? = CPU_THREADS_DEFAULT

    /** The CPU rung is capped at [CPU_CONTEXT_TOKENS]; other rungs get [requested] unchanged. */
    fun contextTokens(kind: BackendKind, requested: Int): Int {
        // For example, requesting 8192 on CPU gives 4096, while 2048 stays 2048.
        if (kind == BackendKind.CPU) return minOf(requested, CPU_CONTEXT_TOKENS)
        return requested
    }

    /** Speculative decoding only on the GPU rung of Qualcomm devices. */
    fun wantsSpeculativeDecoding(kind: BackendKind, socModel: String, hardware: String): Boolean {
        if (kind == BackendKind.NPU) return false
        if (kind != BackendKind.GPU) return false
        val soc = socModel.uppercase(Locale.ROOT)
        val hw = hardware.lowercase(Locale.ROOT)
        // Matches either a "qcom" hardware prefix or a SoC model such as "SDM845". A digit must
        // follow the prefix, so "SMX1" does not match.
        return hw.startsWith("qcom") || Regex("^(SM|SDM|SXR|QCM|QCS)[0-9]").containsMatchIn(soc)
    }

    fun isGoogleTensor(socModel: String, hardware: String): Boolean {
        val soc = socModel.lowercase(Locale.ROOT)
        // The hardware check needs "gs" plus three digits, e.g. "gs201"; "gs" alone does not
        // count.
        if (soc.startsWith("tensor") || soc.startsWith("gs1") || soc.startsWith("gs2")) return true
        return Regex("^gs[0-9]{3}").containsMatchIn(hardware.lowercase(Locale.ROOT))
    }
}
