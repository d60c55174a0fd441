package ai.galdator.providers

import java.io.File

/**
 * Keeps each model under baseDirectory/litert/<repo id>; everything for a model, including its
 * failure record and NPU marker, lives in that one directory.
 */
class LocalModelStorage(
    private val baseDirectory: File,
    private val catalog: List<LocalModel> = LocalModelCatalog.all,
) {

    /**
     * An installed local model resolved for loading: its repo id, the directory holding its
     * bundle(s), and the bundle to run.
     */
    data class LocalRef(
        val id: String,
        val directory: String,
        val sizeMB: Int,
        /** The bundle to load: the general bundle or an NPU bundle. */
        val bundleFile: String,
        /** True when [bundleFile] is an NPU bundle. */
        val requiresNpu: Boolean = false,
        /** Context window declared by the NPU bundle. Null = use the default. */
        val contextTokens: Int? = null,
        /** General bundle used for images when the NPU bundle can't see them. Null when there's
         *  no image fallback. */
        val imageBundleFile: String? = null,
        val imageSizeMB: Int? = null,
        /** Set when the NPU build can see images, so one turn stays on the NPU for text and images. */
        val npuSeesImages: Boolean = false,
    ) {
        /** Whether this model can take images: off the NPU, through an NPU bundle with vision, or through the image bundle. */
        val seesImages: Boolean get() = !requiresNpu || npuSeesImages || imageBundleFile != null
        /** An NPU bundle whose images aren't in the loaded model: images get a separate download. */
        val imagesNeedSecondDownload: Boolean get() = requiresNpu && !npuSeesImages && imageBundleFile == null
    }

    /**
     * A repo id with one slash, such as org/name, nests two levels deep, which
     * reclaimUncatalogedBundles relies on when rebuilding ids.
     */
    fun directory(repoID: String): File = File(File(baseDirectory, "litert"), repoID)

    /** Where a failed download records why. */
    fun failureFile(repoID: String): File = File(directory(repoID), "download.failed")

    /**
     * The reason the last download of [repoID] failed, or null when none is recorded.
     */
    fun failure(repoID: String): String? = runCatching { failureFile(repoID).readText() }.getOrNull()?.takeIf { it.isNotEmpty() }

    /** Record why a download failed; errors while writing are ignored. */
    fun saveFailure(message: String, repoID: String) {
        // Exceptions from mkdirs or writing are swallowed, so recording a failure never throws to
        // the caller.
        runCatching {
            directory(repoID).mkdirs()
            failureFile(repoID).writeText(message)
        }
    }

    /** Clear a recorded failure, so another attempt can start fresh. */
    fun clearFailure(repoID: String) { failureFile(repoID).delete() }

    /** Every recorded failure, keyed by model id. */
    fun savedFailures(): Map<String, String> = catalog.mapNotNull { model ->
        failure(model.id)?.let { model.id to it }
    }.toMap()

    fun catalogEntry(repoID: String): LocalModel? = catalog.firstOrNull { it.id == repoID }

    fun file(model: LocalModel): File = File(directory(model.id), model.fileName)

    fun isInstalled(model: LocalModel): Boolean = file(model).isFile

    fun delete(model: LocalModel) {
        // Also removes the recorded failure and the NPU marker along with the bundles.
        directory(model.id).deleteRecursively()
    }

    /** Size on disk of everything downloaded for [repoID], in bytes. */
    fun installedBytes(repoID: String): Long = directory(repoID)
        .walkTopDown().filter { it.isFile }.sumOf { it.length() }

    // NPU unusability is remembered in the model directory as a marker file, so deleting the
    // directory clears it too.

    /** Remember that [repoID]'s NPU bundle can't run on this handset. */
    fun markNpuUnusable(repoID: String, reason: String) {
        // Unlike saveFailure, errors creating the directory or writing the marker reach the
        // caller.
        directory(repoID).mkdirs()
        File(directory(repoID), NPU_UNUSABLE).writeText(reason)
    }

    /** Whether [repoID]'s NPU bundle can't run on this handset. */
    fun npuUnusable(repoID: String): Boolean = File(directory(repoID), NPU_UNUSABLE).isFile

    /** Forget the unusable NPU, so a model can be tried on it again. */
    fun clearNpuUnusable(repoID: String) { File(directory(repoID), NPU_UNUSABLE).delete() }

    // --- NPU bundle install state ---

    fun npuFile(model: LocalModel, bundle: NpuBundle): File =
        File(directory(model.id), bundle.fileName)

    fun isInstalled(model: LocalModel, bundle: NpuBundle): Boolean = npuFile(model, bundle).isFile

    /**
     * Where to load an installed local model from on THIS device: the NPU bundle for this
     * SoC when one is installed, otherwise the general bundle. Null when neither
     * is installed or the id isn't in the catalog.
     */
    fun ref(repoID: String, socModel: String = ""): LocalRef? {
        // Ids missing from the catalog resolve to null even when files for them are on disk.
        val model = catalog.firstOrNull { it.id == repoID } ?: return null
        // The general bundle — used on its own when there is no usable NPU bundle, and as the
        // image route when an NPU bundle can't see images.
        fun generalRef(): LocalRef? = File(directory(repoID), model.generalFileName)
            .takeIf(File::isFile)?.let { LocalRef(repoID, directory(repoID).path,
                LocalModelCatalog.all.firstOrNull { it.id == repoID }?.sizeMB ?: model.sizeMB, it.path) }

        // A marked NPU skips every NPU bundle; the result is null when the general bundle isn't on
        // disk.
        if (npuUnusable(repoID)) return generalRef()

        // The NPU bundle when one for this SoC is installed. The general bundle rides along only
        // when the NPU bundle can't see images.
        LocalModelCatalog.npuBundle(model, socModel)
            ?.takeIf { isInstalled(model, it) }
            ?.let {
                // Null when the general bundle is absent, which leaves imagesNeedSecondDownload
                // true for this ref.
                val image = if (it.seesImages) null else generalRef()
                return LocalRef(repoID, directory(repoID).path, it.sizeMB, npuFile(model, it).path,
                    requiresNpu = true, contextTokens = it.maxTokens,
                    imageBundleFile = image?.bundleFile, imageSizeMB = image?.sizeMB,
                    npuSeesImages = it.seesImages)
            }
        // The model's own file when it is installed and is the general bundle.
        if (isInstalled(model) && model.fileName == model.generalFileName) return LocalRef(
            repoID, directory(repoID).path, model.sizeMB, file(model).path,
        )
        // Otherwise fall back to the general bundle, if it is on disk.
        return generalRef()
    }

    /**
     * Delete model directories under `litert/` that the catalog no longer lists.
     * Returns megabytes reclaimed.
     */
    fun reclaimUncatalogedBundles(log: (String) -> Unit = {}): Int {
        val root = File(baseDirectory, "litert")
        val known = catalog.map { it.id }.toSet()
        var reclaimedMB = 0
        (root.listFiles() ?: return 0).forEach { org ->
            org.listFiles()?.forEach { dir ->
                val id = "${org.name}/${dir.name}"
                if (id in known) return@forEach
                // Measured before deleting, since nothing is left to walk afterwards.
                val size = dir.walkTopDown().filter(File::isFile).sumOf { it.length() }
                // A partial delete returns false and adds nothing to the total, though some files
                // may already be gone.
                if (dir.deleteRecursively()) {
                    // Whole megabytes per directory: 1.5 MB counts as 1, and anything under 1 MB
                    // counts as 0.
                    reclaimedMB += (size / 1_048_576).toInt()
                    log("[local] reclaimed retired model $id")
                } else log("[local] could not reclaim $id")
            }
        }
        return reclaimedMB
    }

    companion object {
        /** Marker written beside a model's files once its NPU bundle has failed on this handset. */
        const val NPU_UNUSABLE = ".npu-unusable"
    }
}
