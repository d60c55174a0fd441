package ai.galdator.chat.imports

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

/**
 * Raw bytes of a large field, streamed to a file rather than held in memory.
 *
 * Once the cap is reached the spill is marked overflowed and its file is no
 * longer read back.
 */
class Spill private constructor(
    val index: Int,
    val file: File,
    private val limit: Long,
) {
    private var out: OutputStream? = BufferedOutputStream(FileOutputStream(file), 64 * 1024)
    private val head = StringBuilder()

    var length: Long = 0
        private set

    var overflowed: Boolean = false
        private set

    var invalid: Boolean = false

    /** The first bytes written. */
    val prefix: String get() = head.toString()

    fun write(b: Int) {
        // The prefix keeps filling even after overflow or invalidation. Each byte (0–255) becomes
        // one char.
        if (head.length < PREFIX) head.append(b.toChar())
        if (overflowed || invalid) return
        // Exactly limit bytes are stored. With limit 3, bytes one to three are written and the
        // fourth sets overflowed.
        if (length >= limit) {
            overflowed = true
            close()
            return
        }
        out?.write(b)
        length++
    }

    fun close() {
        // Errors on close are ignored. Clearing out turns later writes into no-ops.
        runCatching { out?.close() }
        out = null
    }

    fun discard() {
        close()
        file.delete()
    }

    /**
     * Reads the spilled bytes back as ISO-8859-1, or null if the spill
     * overflowed, is invalid, or cannot be read.
     */
    fun readOnce(): String? {
        if (overflowed || invalid) return null
        // ISO-8859-1 maps each byte to one char, so the text matches the bytes written.
        return runCatching { file.readText(Charsets.ISO_8859_1) }.getOrNull()
    }

    companion object {
        /** How many leading bytes are kept in [prefix]. */
        const val PREFIX = 32

        fun open(dir: File, index: Int, limit: Long): Spill {
            // The directory must exist first, because the constructor opens the file straight
            // away.
            dir.mkdirs()
            return Spill(index, File(dir, "spill-$index"), limit)
        }
    }
}
