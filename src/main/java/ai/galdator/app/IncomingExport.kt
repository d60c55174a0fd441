package ai.galdator.app

import java.io.File
import java.io.InputStream

/**
 * Turns something sent to GaldaTor into a file [ImportFile] can read. Nothing here decides what the
 * content *is*; that is ImportFile's job.
 *
 * The gate is JSON by MIME type, over a content URI. Text-like types are not accepted.
 */
object IncomingExport {

    const val MIME = "application/json"
    const val DIR = "import-incoming"

    const val ACTION_SEND = "android.intent.action.SEND"
    const val ACTION_VIEW = "android.intent.action.VIEW"

    /** A shared item: how to open it, what it is said to be, and its cached copy, if any. */
    data class Arrival(val open: () -> InputStream, val about: ImportFile, val copy: File?)

    fun accepts(action: String?, type: String?, scheme: String?): Boolean {
        /**
         * Any other action, null included, is refused before the type is looked at.
         */
        if (action != ACTION_VIEW && action != ACTION_SEND) return false
        // Parameters ("application/json; charset=utf-8") are dropped before comparing.
        val kind = type?.substringBefore(';')?.trim()?.lowercase()
        // Content URIs only.
        return kind == MIME && scheme == "content"
    }

    /**
     * Copies the stream into a new temp file under [DIR]; the file is deleted again if opening or
     * copying fails.
     */
    fun copy(open: () -> InputStream, cacheDir: File): File {
        val dir = File(cacheDir, DIR).apply { mkdirs() }
        // createTempFile picks a fresh unique name, so two arrivals never write to the same file.
        val out = File.createTempFile("export-", ".json", dir)
        try {
            open().use { input -> out.outputStream().use { input.copyTo(it) } }
        } catch (e: Exception) {
            // The half-written file is removed so it can't stay in the folder; the failure still
            // reaches the caller.
            out.delete()
            throw e
        }
        return out
    }

    /**
     * Refuses while busy, deleting [copy]. Otherwise clears every other file in the folder, so at
     * most the current copy is kept.
     */
    fun receive(copy: File?, busy: Boolean, cacheDir: File): Boolean {
        if (busy) {
            copy?.delete()
            return false
        }
        // listFiles gives null when the folder doesn't exist, and then there is nothing to clear.
        File(cacheDir, DIR).listFiles()?.filterNot { it == copy }?.forEach { it.delete() }
        return true
    }

    /** Sweeps only this folder. */
    fun discard(cacheDir: File) {
        File(cacheDir, DIR).listFiles()?.forEach { it.delete() }
    }
}
