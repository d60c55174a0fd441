package ai.galdator.providers

import java.util.Locale

/**
 * Memory arithmetic for local models, kept free of Android so it is
 * exhaustively unit-testable.
 */
object LocalMemory {
    /** `availMem` reserve, in MB, added on top of a model's load need. */
    const val headroomMB: Int = 512

    /** Marketed system RAM in whole gigabytes, rounded up. This is the
     *  number every RAM floor is written against. */
    fun marketedRAMGB(totalBytes: Long): Int = Math.ceil(totalBytes / 1073741824.0).toInt()

    /** True when [totalBytes] amounts to fewer marketed gigabytes than the
     *  model's floor. An unknown reading (0) reads as not below-floor. */
    fun belowFloor(model: LocalModel, totalBytes: Long): Boolean =
        totalBytes > 0 && marketedRAMGB(totalBytes) < model.minRAMGB

    /** MB the Android load preflight demands free: the model's measured
     *  engine peak when known, else its disk size, plus the reserve. */
    fun loadNeedMB(sizeMB: Int, peakFootprintMB: Int?): Int =
        (peakFootprintMB ?: sizeMB) + headroomMB

    /** MB the Android preflight holds in reserve: 0 while the device is
     *  known to be at or above the RAM floor, else [headroomMB]. */
    fun androidHeadroomMB(model: LocalModel, totalBytes: Long): Int =
        if (totalBytes > 0 && !belowFloor(model, totalBytes)) 0 else headroomMB

    /** Free-memory figure in gigabytes ("1.2 gb", "12 gb"), or null when
     *  there is no measurement to quote. */
    fun weightsHeadroomFigure(availableMB: Int): String? =
        if (availableMB <= 0) {
            // Zero or negative means no reading was taken, so no figure is quoted.
            null
        } else {
            // 1024 MB per gb, the same binary gigabyte marketedRAMGB divides by.
            val availableGb = availableMB / 1024.0
            // From 10 gb up the decimal is dropped: 12288 MB gives "12 gb", 1229 MB gives "1.2
            // gb". Locale.US keeps a dot separator whatever the device locale.
            if (availableGb >= 10) {
                "${Math.round(availableGb)} gb"
            } else {
                "%.1f gb".format(Locale.US, availableGb)
            }
        }

    /** The free-memory figure as the messages phrase it, or null when
     *  there is no measurement to quote. */
    fun weightsHeadroomLabel(availableMB: Int): String? =
        if (availableMB <= 0) {
            null
        } else {
            val availableGb = availableMB / 1024.0
            // Same rounding as weightsHeadroomFigure but with no space before the unit, so 10240
            // MB gives "10gb".
            val rounded = if (availableGb >= 10) {
                "${Math.round(availableGb)}gb"
            } else {
                "%.1fgb".format(Locale.US, availableGb)
            }
            "around $rounded free for loading weights"
        }
}
