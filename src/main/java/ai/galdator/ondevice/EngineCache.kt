package ai.galdator.ondevice

import java.io.File

/**
 * The LiteRT-LM engine cache on disk: where it is and what is in it.
 *
 * None of this needs the bundle open or the engine configured.
 */
internal object EngineCache {
    /** Name of the cache subdirectory beside the model file. */
    const val DIRECTORY = "litert-cache"

    /**
     * The endings of the compiler cache files that isStaleAppCacheFile recognises.
     */
    private val SUFFIXES =
        listOf("_mldrift_weight_cache.bin", ".xnnpack_cache", "_mldrift_program_cache.bin")

    /** Where the cache for [modelPath] lives; keys are `"$name_$secondsSinceEpoch_$sizeInBytes"`. */
    fun directoryFor(modelPath: String): File = File(File(modelPath).parentFile, DIRECTORY)

    /** Whether [name] looks like a compiler cache file written for a `.litertlm` bundle. */
    fun isStaleAppCacheFile(name: String): Boolean {
        if (!name.contains(".litertlm")) return false
        return SUFFIXES.any(name::endsWith)
    }

    /** File-name key the caches hang off. A re-fetched bundle gets a new mtime, so a new key. */
    fun key(bundle: File): String = "${bundle.name}_${bundle.lastModified() / 1000L}_${bundle.length()}"

    /**
     * Does [bundle]'s engine cache exist and, when [vision] is set, does it include the vision encoder blob.
     *
     * `.vision_encoder_` is absent for text-only bundles, so it is only required when [vision] is set.
     */
    fun present(bundle: File, vision: Boolean): Boolean {
        // E.g. "m.litertlm", modified at 5000 ms, 1234 bytes, gives "m.litertlm_5_1234".
        val prefix = key(bundle)
        // A missing or unreadable directory lists as null, so it counts as no cache.
        val names = directoryFor(bundle.path).list()?.toList() ?: return false
        // The encoder name continues with '.', not '_', after the bundle name, so the text prefix
        // never matches encoder blobs.
        val encoderPrefix = "${bundle.name}.vision_encoder_${bundle.lastModified() / 1000L}_${bundle.length()}_"
        val hasText = names.any { it.startsWith(prefix) }
        val hasEncoder = names.any { it.startsWith(encoderPrefix) }
        return hasText && (!vision || hasEncoder)
    }

    /** Size and mtime of every file currently in the cache dir, by name. */
    fun snapshot(bundle: File): Map<String, Pair<Long, Long>> {
        // A missing directory gives an empty map, not an error.
        val files = directoryFor(bundle.path).listFiles() ?: return emptyMap()
        return files.associate { it.name to (it.length() to it.lastModified()) }
    }
}
