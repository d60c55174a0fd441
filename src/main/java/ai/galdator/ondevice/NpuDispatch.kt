package ai.galdator.ondevice

import java.io.File
import java.nio.file.Files

/**
 * Names the directory the runtime searches for its NPU dispatch library.
 *
 * On a chip in [QUALCOMM_CHIPS] a scratch directory is built holding symlinks to the shipped dispatcher,
 * under the runtime's name, and to the QNN libraries. On any other chip the native library directory is
 * named unchanged.
 */
internal object NpuDispatch {
    /** The name the runtime looks for the Qualcomm dispatch library under. */
    const val QUALCOMM_RUNTIME_NAME = "libLiteRtDispatch_Qualcomm.so"

    /** The name the Qualcomm dispatch library ships under in the native library directory. */
    const val QUALCOMM_SHIPPED = "libteemoon_dispatch_qualcomm.so"

    /** QNN libraries linked into the dispatch directory under their own names. */
    val QNN_V79 =
        listOf(
            "libQnnHtp.so",
            "libQnnHtpV79Stub.so",
            "libQnnHtpV79Skel.so",
            "libQnnSystem.so",
        )

    /** SoC models, lowercased, for which the Qualcomm dispatch directory is built. */
    val QUALCOMM_CHIPS = setOf("sm8750")

    /**
     * The dispatch directory to hand to the runtime.
     *
     * [nativeLibraryDir] off the chips in [QUALCOMM_CHIPS]; otherwise a directory of links under [scratch],
     * or an empty directory there when the links could not be made.
     */
    fun directory(nativeLibraryDir: String, socModel: String, scratch: File, log: (String) -> Unit = {}): String {
        // Trimmed and lowercased so " SM8750 " still matches.
        if (socModel.trim().lowercase() !in QUALCOMM_CHIPS) return nativeLibraryDir

        val vendor = File(nativeLibraryDir)
        val dir = File(scratch, "npu-dispatch/qualcomm")

        // Link each shipped library under the name the runtime looks for.
        return runCatching {
            // Links left by an earlier run would make createSymbolicLink fail, so the directory
            // starts empty.
            dir.deleteRecursively()
            dir.mkdirs()

            // Only the dispatcher is renamed. The QNN libraries keep their shipped names.
            val links = listOf(QUALCOMM_SHIPPED to QUALCOMM_RUNTIME_NAME) + QNN_V79.map { it to it }
            for ((shipped, link) in links) {
                val target = File(vendor, shipped)
                // One missing library aborts the whole set, so no dangling link is made. The
                // handler below catches it.
                if (!target.isFile) error("$shipped is not in $nativeLibraryDir")
                Files.createSymbolicLink(File(dir, link).toPath(), target.toPath())
            }
            dir.path
        }.getOrElse {
            log("[litert] qualcomm dispatch links not made, the NPU rung will find no dispatcher: ${it.message}")
            // A fresh, empty directory, so the runtime finds no dispatch library at all.
            dir.deleteRecursively()
            // Recreated each time, so it is empty even if something was left in it before.
            File(scratch, "npu-dispatch/none").apply {
                deleteRecursively()
                mkdirs()
            }.path
        }
    }
}
