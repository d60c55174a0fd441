/*
 * Persists a fetched index body, the time it was fetched and an ETag as three files under one
 * directory. save writes the body and then the stamp, each through a .tmp sibling renamed onto the
 * target. touch rewrites only the stamp, saveETag writes or deletes the ETag, and clear deletes
 * all three. Every operation runs inside runCatching, so an error ends that call and leaves the
 * files as they are.
 */
package ai.galdator.app

import ai.galdator.confidential.AuditIndex
import java.io.File

/** Filesystem [AuditIndex.Store]: the index body, its fetch-time stamp, and
 *  the ETag persist in [dir]. Writes go through a temp file then a rename so
 *  a half-written file never replaces the stored one. Failures are swallowed;
 *  loads return null. */
internal class FileAuditIndexStore(private val dir: File) : AuditIndex.Store {
    private val indexFile: File get() = File(dir, "index.json")
    private val stampFile: File get() = File(dir, "fetched-at")
    private val etagFile: File get() = File(dir, "etag")

    override fun loadIndex(): ByteArray? =
        runCatching { indexFile.takeIf { it.isFile }?.readBytes() }.getOrNull()

    /**
     * A missing file, blank text or non-numeric text all give null, because toLong throws inside
     * runCatching.
     */
    override fun loadFetchedAtMs(): Long? =
        runCatching { stampFile.readText().trim().toLong() }.getOrNull()

    override fun save(index: ByteArray, fetchedAtMs: Long) {
        runCatching {
            // Creates the directory on the first write and does nothing if it already exists.
            dir.mkdirs()
            val body = File(dir, "index.json.tmp")
            body.writeBytes(index)
            body.renameTo(indexFile)
            val stamp = File(dir, "fetched-at.tmp")
            stamp.writeText(fetchedAtMs.toString())
            stamp.renameTo(stampFile)
        }
    }

    /**
     * An empty ETag file reads as null, the same as a missing one.
     */
    override fun loadETag(): String? =
        runCatching { etagFile.takeIf { it.isFile }?.readText()?.takeIf { it.isNotEmpty() } }.getOrNull()

    override fun saveETag(etag: String?) {
        runCatching {
            if (etag == null) {
                etagFile.delete()
            } else {
                dir.mkdirs()
                val tmp = File(dir, "etag.tmp")
                tmp.writeText(etag)
                tmp.renameTo(etagFile)
            }
        }
    }

    override fun touch(fetchedAtMs: Long) {
        runCatching {
            dir.mkdirs()
            val tmp = File(dir, "fetched-at.tmp")
            tmp.writeText(fetchedAtMs.toString())
            tmp.renameTo(stampFile)
        }
    }

    override fun clear() {
        runCatching {
            indexFile.delete()
            stampFile.delete()
            etagFile.delete()
        }
    }
}
