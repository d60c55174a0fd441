package ai.galdator.app

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Process
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.util.Log

/**
 * What the confirmation step shows about a file *before any of it is read*.
 *
 * A question that fails has no answer, and the provider is free to give
 * none of it.
 */
object ImportFileInfo {
    // One place makes a provider behave the same way every time:
    // no selection arguments, any failure is an absent answer, and null, an empty
    // result and a failed query are all the same thing on screen.
    private fun <T> query(resolver: ContentResolver, uri: Uri, columns: Array<String>, read: (Cursor) -> T?): T? = runCatching { resolver.query(uri, columns, null, null, null)?.use { if (it.moveToFirst()) read(it) else null } }.getOrNull()

    // ── Deletion ────────────────────────────────────────────────────────
    /**
     * Deletable only with a write grant and the delete flag; a document
     * that answers no flags counts as one that cannot be deleted.
     */
    fun deletable(flags: Int?, writeGranted: Boolean): Boolean = writeGranted && flags != null && (flags and DocumentsContract.Document.FLAG_SUPPORTS_DELETE) != 0

    /**
     * A deleter for the document, or null unless the URI is a document URI
     * whose provider supports deleting it and this app holds write access.
     */
    fun deleter(context: Context, uri: Uri): (() -> Boolean)? {
        // A URI that isDocumentUri throws on counts as not a document, so no deleter is offered.
        if (!runCatching { DocumentsContract.isDocumentUri(context, uri) }.getOrDefault(false)) return null
        val resolver = context.contentResolver
        val flags = query(resolver, uri, arrayOf(DocumentsContract.Document.COLUMN_FLAGS), ::readFlags)
        // This checks the write grant held by this process itself. The delete flag alone is not
        // enough.
        val writeGranted = context.checkUriPermission(uri, Process.myPid(), Process.myUid(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED
        if (!deletable(flags, writeGranted)) return null
        return { deleteDocument(context, uri) }
    }

    private fun readFlags(c: Cursor): Int? {
        val idx = c.getColumnIndex(DocumentsContract.Document.COLUMN_FLAGS)
        // A missing or null flags column gives null, which deletable treats as not deletable.
        return if (idx < 0 || c.isNull(idx)) null else c.getInt(idx)
    }

    /**
     * A thrown delete becomes false, so the caller shows a failure instead of crashing. Only the
     * exception class is logged.
     */
    private fun deleteDocument(context: Context, uri: Uri): Boolean = runCatching { DocumentsContract.deleteDocument(context.contentResolver, uri) }.onFailure { Log.w("galdator", "import: couldn't delete the export: ${it.javaClass.simpleName}") }.getOrDefault(false)

    fun of(resolver: ContentResolver, uri: Uri): ImportFile {
        // A failed or empty query destructures as two nulls, and the modified-date query still
        // runs on its own.
        val (name, bytes) = query(resolver, uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), ::displayNameAndSize) ?: (null to null)
        val modified =
            query(
                resolver,
                uri,
                arrayOf(DocumentsContract.Document.COLUMN_LAST_MODIFIED),
                ::lastModified,
            )
        return ImportFile(name, bytes, modified)
    }

    private fun displayNameAndSize(c: Cursor): Pair<String?, Long?> {
        val n = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        val name = if (n < 0 || c.isNull(n)) null else c.getString(n)
        val s = c.getColumnIndex(OpenableColumns.SIZE)
        val bytes = if (s < 0 || c.isNull(s)) null else c.getLong(s)
        return name to bytes
    }

    private fun lastModified(c: Cursor): Long? {
        val modCol = c.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED)
        // Zero or negative times are treated as unknown, so fileMeta leaves the date out instead
        // of showing the epoch.
        return if (modCol < 0 || c.isNull(modCol)) null else c.getLong(modCol).takeIf { it > 0 }
    }
}
