/*
 * Holds a fixed, ordered list of on-device model entries and answers lookups against it. Id
 * lookups scan the list from the start and return the first match, so an unknown id gives null or
 * false rather than an error. The NPU bundle lookup normalizes the SoC name before reading a
 * model's bundle map. The device view passes every entry through LocalModel.forDevice and keeps
 * the list's order and count.
 */
package ai.galdator.providers

import java.util.Locale

/** The on-device models the app offers, with their pinned files, NPU bundles and RAM estimates. */
object LocalModelCatalog {
    /**
     * Because the value is const, it is inlined into callers at compile time, so a change only
     * reaches code that is recompiled.
     */
    const val imagesOnDevice = true

    /**
     * Bundle map keys must already be trimmed and lower-case, because npuBundle normalizes only
     * the lookup side. For example, " Tensor G5" becomes "tensor g5" and matches, while an
     * upper-case key would never match. Ids should stay unique, because lookups return the first
     * matching entry.
     */
    val all: List<LocalModel> = listOf(
        LocalModel(
            "litert-community/gemma-4-E2B-it-litert-lm",
            "Gemma 4 E2B",
            2468,
            "Best balance of speed and quality",
            true,
            "gemma-4-E2B-it.litertlm",
            "9262660a1676eed6d0c477ab1a86344430854664",
            "181938105e0eefd105961417e8da75903eacda102c4fce9ce90f50b97139a63c",
            // Per-device NPU bundles, keyed by normalized SoC model.
            mapOf(
                "tensor g5" to NpuBundle(
                    "gemma-4-E2B-it_Google_Tensor_G5.litertlm",
                    "b3ca0d2f076785a8f4b2219ddbd2bdb99954eae1",
                    2970,
                    8,
                    4096,
                    "af1082986639ecde7db95d91be6fe54f8b6b458104734c5bafc204e69d6852dc",
                    seesImages = false,
                ),
                "tensor g6" to NpuBundle(
                    "gemma-4-E2B-it_Google_Tensor_G6.litertlm",
                    "b3ca0d2f076785a8f4b2219ddbd2bdb99954eae1",
                    3161,
                    8,
                    4096,
                    "f86c7c19c736e9307267946edef58b0a45494a9127036d54d90dd6b7617c95b7",
                    seesImages = false,
                ),
                "sm8750" to NpuBundle(
                    "gemma-4-E2B-it_qualcomm_sm8750.litertlm",
                    "b3ca0d2f076785a8f4b2219ddbd2bdb99954eae1",
                    2877,
                    8,
                    4096,
                    "41dd675fbe735b6029012b5576a5716bac614fd8156de0128db4c9dff3cebd4e",
                    "Snapdragon",
                    true,
                ),
            ),
            6,
            true,
            null,
            // Resident RAM estimate in MB per image path.
            mapOf(ImagePath.NPU to 2500, ImagePath.GPU to 3700, ImagePath.CPU to 2100),
        ),
        LocalModel(
            "litert-community/gemma-4-E4B-it-litert-lm",
            "Gemma 4 E4B",
            3490,
            "Higher quality but slower generation",
            true,
            "gemma-4-E4B-it.litertlm",
            "f7ad3343bd6ebc9607f4dc3bc4f2398bd5749bc5",
            "0b2a8980ce155fd97673d8e820b4d29d9c7d99b8fa6806f425d969b145bd52e0",
            emptyMap(),
            8,
            true,
            null,
            mapOf(ImagePath.GPU to 5000, ImagePath.CPU to 2100),
        ),
    )

    /**
     * Both a null id and an unknown id give false: firstOrNull returns null, and the == true check
     * turns that null into false.
     */
    fun readsImages(id: String?): Boolean = all.firstOrNull { it.id == id }?.readsImages == true

    /**
     * Returns null for an id that is not in the catalog.
     */
    fun model(id: String): LocalModel? = all.firstOrNull { it.id == id }

    /** The NPU bundle of [model] for [socModel], matched on the trimmed, lower-cased SoC name. */
    fun npuBundle(model: LocalModel, socModel: String): NpuBundle? =
        model.npuBundles[socModel.trim().lowercase(Locale.ROOT)]

    /** Every model specialized to the device's SoC; [npuUnusable] marks NPU bundle files that can't be used. */
    fun forDevice(socModel: String, npuUnusable: (String) -> Boolean = { false }): List<LocalModel> =
        all.map { it.forDevice(socModel, npuUnusable) }

    /**
     * Does not use the catalog: images are read only when no second download is pending.
     */
    fun phoneReadsImages(waitingOnSecondDownload: Boolean): Boolean = !waitingOnSecondDownload
}
