/*
 * Deletes top-level cache files that the engine cache flags as stale, skipping directories.
 */
package ai.galdator.app

/**
 * A null listing skips deletion, so nothing is thrown.
 */
internal suspend fun clearStaleAppCache(context: android.content.Context) {
  (context.cacheDir.listFiles())?.filter { it.isFile && ai.galdator.ondevice.EngineCache.isStaleAppCacheFile(it.name) }
    ?.forEach { it.delete() }
}
