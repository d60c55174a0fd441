package ai.galdator.providers

import java.util.Locale

/**
 * A model that runs fully on-device.
 */
data class LocalModel(
    val id: String,
    val displayName: String,
    val sizeMB: Int,
    val blurb: String,
    val supportsTools: Boolean,
    /** Filename inside the model's dir. */
    val fileName: String,
    val revision: String,
    /** sha256 of the pinned file (the NPU bundle's when one fits the device). */
    val sha256: String,
    /** Device-matched NPU binary artifacts. Empty = general weights only. */
    val npuBundles: Map<String, NpuBundle> = emptyMap(),
    /** Marketed system RAM, in whole gigabytes, the model needs; see
     *  [LocalMemory.belowFloor]. */
    val minRAMGB: Int = 6,
    /** Whether the model reads images. */
    val readsImages: Boolean = false,
    /** Measured engine peak footprint in MB, used in place of [sizeMB]
     *  for the load need. Null where never measured. */
    val peakFootprintMB: Int? = null,
    /** Memory needed per image path, in MB. */
    val imageNeedMB: Map<ImagePath, Int> = emptyMap(),
) {
    /** The need declared for [path], else the largest declared need. */
    fun imageNeedMB(path: ImagePath): Int? =
        imageNeedMB[path] ?: imageNeedMB.values.maxOrNull()

    /**
     * This model as it should run on [socModel]: switched to the matching
     * NPU bundle's artifact, unless no bundle fits or [npuUnusable] rules
     * the NPU out for this id.
     */
    fun forDevice(socModel: String, npuUnusable: (String) -> Boolean = { false }): LocalModel {
        // With no bundle for this chip, the general weights are returned unchanged.
        val bundle = LocalModelCatalog.npuBundle(this, socModel) ?: return this
        // This check comes after the bundle lookup, so npuUnusable is only called when a bundle
        // exists.
        if (npuUnusable(id)) return this
        // Only the artifact fields change. id, minRAMGB and peakFootprintMB carry over, so
        // generalFileName can still find the catalog entry by id.
        return copy(
            displayName = "$displayName · ${bundle.chipLabel}",
            sizeMB = bundle.sizeMB,
            fileName = bundle.fileName,
            revision = bundle.revision,
            sha256 = bundle.sha256,
        )
    }

    /** The general weights' file name, resolved from the catalog by id;
     *  falls back to this model's own file name. */
    val generalFileName: String
        get() = LocalModelCatalog.all.firstOrNull { it.id == id }?.fileName ?: fileName

    /**
     * Uses binary units: 1536 MB shows as "1.5 GB" and 1023 MB as "1023 MB". Locale.US keeps the
     * dot.
     */
    val sizeLabel: String
        get() = if (sizeMB >= 1024) "%.1f GB".format(Locale.US, sizeMB / 1024.0) else "${sizeMB} MB"
}
