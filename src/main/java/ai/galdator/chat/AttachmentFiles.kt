package ai.galdator.chat

import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * local attachment file store: attachments live as files under [dir], referenced by a
 * relative path.
 *
 * writes are atomic-rename: landed under `pending/`, then committed to their relative path;
 * a crash mid-write leaves debris that [sweep] can collect.
 */
class AttachmentFiles(val dir: File) {

    private val pending = File(dir, "pending")

    /** allocate a landing path under `pending/` and register it as being written. */
    fun newPending(extension: String): File {
        pending.mkdirs()
        // keeps at most four letters or digits, so "j.p/eg" becomes "jpeg" and a path can't be
        // smuggled in.
        val safeExt = extension.filter { it.isLetterOrDigit() }.take(4)
        return File(pending, "${UUID.randomUUID()}.$safeExt").also { writing.add(it.canonicalPath) }
    }

    /** move a pending file to `relativePath`; returns whether the rename succeeded, or false
     *  if the path escapes the attachments dir. */
    fun commit(file: File, relativePath: String): Boolean {
        // an escaping path returns before the rename, so the file stays in pending/ and stays
        // registered.
        val dest = resolve(relativePath) ?: return false
        dest.parentFile?.mkdirs()
        // unregistered whether or not the rename worked, so a failed commit's file becomes
        // sweepable debris.
        return file.renameTo(dest).also { writing.remove(file.canonicalPath) }
    }

    /** relative path → file, or null if it escapes the attachments dir. */
    fun resolve(relativePath: String): File? {
        val f = File(dir, relativePath).canonicalFile
        // the trailing separator keeps a sibling like "attachments2" from passing the prefix check
        // and makes dir itself resolve to null.
        return f.takeIf { it.path.startsWith(dir.canonicalFile.path + File.separator) }
    }

    /** deletes files referenced by no path in `keep`, and, when [includePending] is set,
     *  `pending/` files no writer still owns. returns the count actually deleted. */
    suspend fun sweep(includePending: Boolean = false, keep: suspend () -> Collection<String>): Int {
        val all = dir.walkTopDown().filter { it.isFile }.toList()
        val referenced = keep().mapNotNull { resolve(it)?.path }.toSet()
        var deleted = 0
        for (f in all) {
            // only direct children of pending/ count as pending.
            val isPending = f.parentFile?.canonicalPath == pending.canonicalPath
            // a file still being written right now is safe: the registry says live.
            val live = isPending && writing.contains(f.canonicalPath)
            // pending files survive unless includePending is set. Other files survive only when a
            // keep path resolves to them.
            val stale = (isPending && includePending && !live) || (!isPending && f.canonicalPath !in referenced)
            // a failed delete is not counted.
            if (stale && f.delete()) deleted++
        }
        return deleted
    }

    /**
     * the registry is shared across instances, so a sweep through any store sees every writer.
     */
    private companion object {
        /** canonical paths of pending files a writer still owns, process-wide, so [sweep]
         *  cannot collect an in-flight write as garbage. */
        val writing: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }
}
