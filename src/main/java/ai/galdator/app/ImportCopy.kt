package ai.galdator.app

import ai.galdator.app.imaging.ImageCopy
import ai.galdator.chat.imports.ImportSummary
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Every sentence the import flow speaks, in one place.
 *
 * The voice is ours ("galdator imported…") except where the other app is
 * being *named*, because a person has to be told where to find the file.
 */
object ImportCopy {
    // ── Entry points ────────────────────────────────────────────────────
    const val ROW = "import chats"

    const val TITLE = "import finished"

    /** The imported counts, e.g. "2 chats, 14 messages and 1 image". */
    fun counts(s: ImportSummary): String {
        // The chat count is always listed, even at zero; messages and images only when non-zero.
        // So parts is never empty, and parts[0] is safe.
        val parts = listOfNotNull(
            chats(s.chatsImported),
            messages(s.messagesImported).takeIf { s.messagesImported > 0 },
            count(s.imagesImported, "image").takeIf { s.imagesImported > 0 },
        )
        // One part stands alone ("2 chats"). Otherwise the last part is joined with "and" and no
        // comma: "2 chats, 14 messages and 1 image".
        return if (parts.size == 1) parts[0]
        else parts.dropLast(1).joinToString(", ") + " and " + parts.last()
    }

    // ── Screen ──────────────────────────────────────────────────────────
    const val PAGE_TITLE = "import from near.ai"
    const val FOOTER = "from near.ai private chat. it stays on this phone."
    const val EXPORT_PATH = "in near.ai private chat: settings → chats → export chats."
    const val CANT_OPEN_TITLE = "couldn't open this file"

    const val CHOOSE_ANOTHER = "choose another file…"

    const val BODY =
        "bring your chats from near.ai private chat into galdator. " +
            "they're saved only on this phone."

    const val CHOOSE_FILE = "choose file…"
    const val CANCEL = "cancel"

    // ── Confirm ─────────────────────────────────────────────────────────
    const val IMPORTING_TITLE = "importing…"
    const val IMPORTING_BODY = "keep galdator open until it's done."
    const val ACKNOWLEDGE = "ok"

    const val IMPORT = "import"
    const val NOT_NOW = "not now"

    /** e.g. "3 of 10 chats". */
    fun progress(read: Int, total: Int): String = "$read of ${chats(total)}"

    /** The 0..1 the bar fills by; an empty total has filled nothing. */
    fun fraction(read: Int, total: Int): Float =
        if (total <= 0) 0f else (read.toFloat() / total).coerceAtMost(1f)

    // ── Done ────────────────────────────────────────────────────────────
    const val DONE = "done"
    const val DELETE_TITLE = "delete the export file?"
    const val DELETE_FAILED_TITLE = "couldn't delete the file"
    const val DELETE_FAILED = "it's still where it was. you can delete it in Files."

    fun doneBody(s: ImportSummary): String = "galdator imported ${counts(s)}."

    /** The exceptions, said as plainly as the outcome. */
    fun doneNotes(s: ImportSummary): List<String> = buildList {
        // Notes come in a fixed order: skipped images, then unreadable items, then possible
        // truncation.
        if (s.imagesSkipped > 0) add(ImageCopy.importSkipped(s.imagesSkipped))
        if (s.itemsSkipped > 0) add(
            if (s.itemsSkipped == 1) "1 item couldn't be read and was skipped."
            else "${s.itemsSkipped} items couldn't be read and were skipped.",
        )
        if (s.mayBeIncomplete) add(MAY_BE_INCOMPLETE)
    }

    const val MAY_BE_INCOMPLETE =
        "part of this chat may be missing: the file was cut short or holds " +
            "only its first 100 messages. if you have the full export, " +
            "import that too."

    /** Names the file in quotes when its name is known. */
    fun deleteButton(name: String?): String =
        if (name == null) "delete file" else "delete “$name”"

    /** Warns that the export is unencrypted and that deleting it can't be undone. */
    fun deleteMessage(name: String?): String =
        "${name ?: "the file"} holds your chats unencrypted. " +
            "galdator has its own copy now. this can't be undone."

    // ── The file ────────────────────────────────────────────────────────
    /**
     * The chosen file's modification date and size, joined; null when the
     * provider answered neither.
     */
    fun fileMeta(f: ImportFile, now: Long = System.currentTimeMillis(), zone: TimeZone = TimeZone.getDefault()): String? = listOfNotNull(
        f.modified?.let { modified ->
            // Different year → show it; same year → leave it out. Comparing
            // the years rather than whether it is within twelve months: a file
            // made in November, opened in January, is two months old but still
            // dated.
            val sameYear = zone.yearOf(modified) == zone.yearOf(now)
            val pattern = if (sameYear) "MMM d" else "MMM d, yyyy"
            // Locale.ENGLISH keeps the month abbreviation the same on every device. Lowercasing
            // with ROOT avoids locale-specific case rules.
            val fmt = SimpleDateFormat(pattern, Locale.ENGLISH)
            // The date is formatted in the same zone the year comparison used, so the shown year
            // and the decision to show it always agree.
            fmt.timeZone = zone
            fmt.format(Date(modified)).lowercase(Locale.ROOT)
        },
        f.bytes?.let { size(it) },
    ).joinToString(" · ").ifEmpty { null }

    private fun TimeZone.yearOf(time: Long): Int {
        // A fresh Calendar per call, because Calendar is mutable and carries its own zone.
        val c = Calendar.getInstance(this)
        c.timeInMillis = time
        return c.get(Calendar.YEAR)
    }

    /** A byte count a person can read: 1.4 MB, 830 bytes, 2 bytes. */
    fun size(bytes: Long): String = when {
        bytes < 1_000 -> if (bytes == 1L) "1 byte" else "$bytes bytes"
        // The +500 rounds half up: 1_499 bytes gives 1 KB and 1_500 gives 2 KB.
        bytes < 1_000_000 -> "${(bytes + 500) / 1_000} KB" // never rounds to "0 KB"
        else -> String.format(Locale.ROOT, "%.1f MB", bytes / 1_000_000.0)
    }

    // ── Done (cont.) ─────────────────────────────────────────────────────
    const val NOTHING_NEW_TITLE = "nothing new to import"
    const val NOTHING_NEW_BODY = "every chat in this file is already in galdator."
    const val EMPTY_TITLE = "nothing to import"
    const val EMPTY_BODY = "this file has no chats in it."

    const val STOPPED_TITLE = "the import stopped"
    const val STOPPED = "chats already imported are kept; import the same file again to finish."

    const val WRONG_FILE_TITLE = "this file can't be imported"
    const val WRONG_FILE = "it isn't a chat export galdator can read."

    /** The title for each way the import can fail. */
    fun failureTitle(r: ChatImportUi.Failed.Reason): String = when (r) {
        ChatImportUi.Failed.Reason.WRONG_FILE -> WRONG_FILE_TITLE
        ChatImportUi.Failed.Reason.CANT_OPEN -> CANT_OPEN_TITLE
        ChatImportUi.Failed.Reason.STOPPED -> STOPPED_TITLE
    }

    /** The words under that title; a file that cannot be opened has none. */
    fun failureMessage(r: ChatImportUi.Failed.Reason): String? = when (r) {
        ChatImportUi.Failed.Reason.WRONG_FILE -> WRONG_FILE
        ChatImportUi.Failed.Reason.CANT_OPEN -> null
        ChatImportUi.Failed.Reason.STOPPED -> STOPPED
    }

    /**
     * nothingNew and empty never hold together, and neither holds once any chat was imported.
     */
    fun nothingNew(s: ImportSummary): Boolean = s.chatsImported == 0 && s.chatsAlreadyHere > 0
    fun empty(s: ImportSummary): Boolean = s.chatsImported == 0 && s.chatsAlreadyHere == 0

    /** What a card counts: the imported counts, else the chats already here. */
    fun cardLine(s: ImportSummary): String? = when {
        s.chatsImported > 0 -> counts(s)
        s.chatsAlreadyHere > 0 -> chats(s.chatsAlreadyHere)
        else -> null
    }

    /** The keeper sentence — present only where some chat did arrive. */
    fun cardNote(s: ImportSummary): String? {
        // When nothing arrived there is no note. When no chat was already here and nothing was
        // skipped, the empty join also gives null.
        if (s.chatsImported == 0) return null
        return listOfNotNull(
            when (s.chatsAlreadyHere) {
                0 -> null
                1 -> "1 chat already here stays as it is."
                else -> "${s.chatsAlreadyHere} chats already here stay as they are."
            },
            if (s.itemsSkipped == 0) null else "${count(s.itemsSkipped, "item")} can't be read and will be skipped.",
        ).joinToString(" ").ifEmpty { null }
    }

    /**
     * Plural adds "s", so zero reads "0 chats".
     */
    private fun count(n: Int, noun: String) = if (n == 1) "1 $noun" else "$n ${noun}s"
    private fun chats(n: Int) = count(n, "chat")
    private fun messages(n: Int) = count(n, "message")
}
