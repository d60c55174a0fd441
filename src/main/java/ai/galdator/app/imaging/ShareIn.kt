package ai.galdator.app.imaging

import ai.galdator.app.IncomingExport
import kotlinx.coroutines.Deferred

/**
 * The share sheet's receiving rules, kept pure so they can be pinned in tests without an
 * activity: which payload a SEND intent carries, whether anything in it is usable, and whether
 * it exceeds what a draft can hold.
 */
object ShareIn {
    /**
     * The import check runs before this action check, so an accepted export is never read as an
     * image or text draft.
     */
    const val ACTION_SEND = "android.intent.action.SEND"
    const val ACTION_SEND_MULTIPLE = "android.intent.action.SEND_MULTIPLE"

    /** Raw caps applied before anything is decoded or read. */
    const val MAX_IMAGES = 10
    /**
     * 20 × 1024 × 1024 = 20,971,520 bytes per stream. OVER_CAP and TEXT_OVER_CAP spell these
     * limits out, so change them together.
     */
    const val MAX_BYTES_AS_SHARED = 20L * 1024 * 1024
    const val MAX_TEXT = 100_000

    /** The sentence shown when the share has too many images or an image that is too large. */
    const val OVER_CAP = "that's more than galdator can take at once: up to 10 photos, 20 MB each."
    const val TEXT_OVER_CAP = "that's more text than galdator can take at once: up to 100,000 characters."

    /** What the share can be: a conversation export to import, a draft to fill in, or nothing. */
    enum class Kind { IMPORT, DRAFT, NONE }

    /**
     * Text and images plus the note said next to them, with a count of images still pending and
     * the deferred frames they will arrive as.
     */
    data class Draft(
        val text: String,
        val images: List<ImageDecodeFrame.Decoded>,
        val note: String?,
        val pending: Int = 0,
        val later: Deferred<List<ImageDecodeFrame>>? = null,
    )

    fun kind(action: String?, type: String?, streams: Int, scheme: String?, hasText: Boolean): Kind {
        // A single-stream share that the export importer accepts is an import.
        // ACTION_SEND_MULTIPLE stays a draft even with one stream.
        if (streams <= 1 && action != ACTION_SEND_MULTIPLE &&
            IncomingExport.accepts(action, type, scheme)
        ) return Kind.IMPORT
        if (action != ACTION_SEND && action != ACTION_SEND_MULTIPLE) return Kind.NONE
        /**
         * Drops MIME parameters and case: "Image/PNG; charset=x" becomes "image/png". A null type
         * matches neither prefix below and yields NONE.
         */
        val t = type?.substringBefore(';')?.trim()?.lowercase().orEmpty()
        return when {
            streams > 0 && t.startsWith("image/") -> Kind.DRAFT
            streams == 0 && hasText && t.startsWith("text/") -> Kind.DRAFT
            else -> Kind.NONE
        }
    }

    /** Did we open with a SEND that carried nothing we know how to use? */
    fun unusable(action: String?, kind: Kind): Boolean =
        (action == ACTION_SEND || action == ACTION_SEND_MULTIPLE) && kind == Kind.NONE

    /**
     * Did the share exceed what a draft can hold? Judged on the raw numbers the caller can
     * see without decoding — count, each stream's size, the text length.
     */
    fun overCap(images: Int, sizes: List<Long?>, textLength: Int): Boolean =
        images > MAX_IMAGES ||
            sizes.any { (it ?: 0L) > MAX_BYTES_AS_SHARED } ||
            textLength > MAX_TEXT

    /** The draft for a share that exceeded the cap: a note, no payload, nothing decoded. */
    fun overCapDraft(note: String = OVER_CAP): Draft =
        Draft(text = "", images = emptyList(), note = note)

    /**
     * The note for a share that exceeded the cap, named for why it was refused — a heavy photo
     * is not too much text, and the sheet should not tell the sender they exceeded something
     * they did not.
     */
    fun overCapNote(images: Int, sizes: List<Long?>, textLength: Int): String =
        when {
            // A null size counts as 0, so an unknown size never trips the cap. Image reasons win
            // when text is also over; the else branch relies on overCap already being true.
            images > MAX_IMAGES || sizes.any { (it ?: 0L) > MAX_BYTES_AS_SHARED } -> OVER_CAP
            else -> TEXT_OVER_CAP
        }

    /** The note a share that carried nothing usable opens with. */
    const val UNREADABLE = "galdator couldn't read what was shared."

    /** The note naming how many images could not be read. */
    fun notRead(n: Int): String = if (n == 1) "1 image couldn't be read" else "$n images couldn't be read"

    /** The draft for a share that carried nothing usable. */
    fun unusableDraft(): Draft =
        Draft(text = "", images = emptyList(), note = UNREADABLE)

    /**
     * The opening draft for an image or text share: text set, the decodable frames kept, and
     * any frame that refused to open turned into a sentence the sheet shows.
     */
    fun draft(text: String, frames: List<ImageDecodeFrame>): Draft {
        val decoded = frames.filterIsInstance<ImageDecodeFrame.Decoded>()
        // For example, 3 frames with 1 Decoded gives dropped = 2 and the note "2 images couldn't
        // be read".
        val dropped = frames.size - decoded.size
        return Draft(
            text = text,
            images = decoded,
            note = when {
                // An empty frame list, as in a text-only share, drops nothing and gets no note.
                dropped == 0 -> null
                // Some images made it but not all: say how many were lost.
                decoded.isNotEmpty() -> notRead(dropped)
                // Every image refused.
                else -> UNREADABLE
            },
        )
    }
}
