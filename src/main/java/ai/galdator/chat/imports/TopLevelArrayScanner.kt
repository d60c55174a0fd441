package ai.galdator.chat.imports

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import kotlinx.serialization.json.Json

/**
 * A streaming scan of a document that is one top-level JSON array, element by element, so that an
 * export is never held in memory whole.
 *
 * Each element is kept up to [maxElementBytes] bytes and [maxDepth] levels of nesting; beyond
 * either it is read to its end and reported as [ScannedElement.TooBig] or
 * [ScannedElement.TooDeep] with the top-level keys seen. With a [spillDir], a data URL longer
 * than [SPILL_AT] bytes is streamed, unescaped, to a [Spill] file and stands in the element as
 * `galdator-spill:<index>`; its bytes do not count toward the element's size. Spills live until
 * [close].
 *
 * A document that does not open with `[` is not an export ([NotAnExportException]). An element
 * that does not decode, or that the end of the file cuts off, is [ScannedElement.Broken].
 */
class TopLevelArrayScanner(
    input: InputStream,
    private val spillDir: File? = null,
) : AutoCloseable {
    private val input = input.buffered(64 * 1024)

    /** Largest element kept for decoding. */
    val maxElementBytes: Int = MAX_ELEMENT_BYTES

    /** Deepest nesting of containers kept in one element. */
    val maxDepth: Int = MAX_DEPTH

    /** Elements returned by [next] so far. */
    var elementsRead: Int = 0
        private set

    private var bytesRead = 0L
    private var bytesSpilled = 0L
    private var started = false
    private var done = false
    private val spills = ArrayList<Spill>()

    /** Bytes of the document read so far that were kept for decoding, spilled strings left out. */
    fun fileBytes(): Long = bytesRead - bytesSpilled

    /** The next element, or null once the array has ended. */
    fun next(): ScannedElement? {
        if (!started) {
            started = true
            if (skipWhitespace() != '['.code) throw NotAnExportException("the document is not a JSON array")
            val first = skipWhitespace()
            if (first == ']'.code) done = true else pushback = first
        }
        if (done) return null
        return element().also { elementsRead++ }
    }

    /** Deletes every spill file of this scan. */
    override fun close() {
        spills.forEach(Spill::discard)
    }

    private var pushback = -1

    private fun read(): Int {
        if (pushback >= 0) return pushback.also { pushback = -1 }
        return input.read().also { if (it >= 0) bytesRead++ }
    }

    private fun skipWhitespace(): Int {
        var b = read()
        while (b == ' '.code || b == '\n'.code || b == '\r'.code || b == '\t'.code) b = read()
        return b
    }

    // The element being read: its kept bytes, and whether it is still kept.
    private val kept = ByteArrayOutputStream()
    private var keep = true
    private var tooBig = false

    private fun element(): ScannedElement {
        kept.reset()
        keep = true
        tooBig = false
        var tooDeep = false
        val keys = LinkedHashSet<String>()
        val objects = ArrayList<Boolean>() // the open containers, true for an object
        var depth = 0
        var expectKey = false
        val elementSpills = ArrayList<Spill>()
        while (true) {
            val b = read()
            if (b < 0) {
                // The file ends inside the element.
                done = true
                elementSpills.forEach(Spill::discard)
                return ScannedElement.Broken
            }
            if (objects.isEmpty() && (b == ','.code || b == ']'.code)) {
                if (b == ']'.code) done = true
                break
            }
            if (b == '"'.code) {
                val isKey = expectKey && objects.lastOrNull() == true
                expectKey = false
                val text = string(maySpill = !isKey && spillDir != null, elementSpills)
                if (isKey && objects.size == 1 && text != null) {
                    keys.add(runCatching { Json.decodeFromString<String>("\"$text\"") }.getOrDefault(text))
                }
            } else {
                when (b) {
                    '{'.code, '['.code -> {
                        objects.add(b == '{'.code)
                        depth = maxOf(depth, objects.size)
                        expectKey = b == '{'.code
                    }
                    '}'.code, ']'.code -> objects.removeLastOrNull()
                    ','.code -> expectKey = objects.lastOrNull() == true
                }
                if (keep) kept.write(b)
            }
            if (keep && depth > maxDepth) {
                tooDeep = true
                drop()
            }
            if (keep && kept.size() > maxElementBytes) {
                tooBig = true
                drop()
            }
        }
        if (tooDeep || tooBig) {
            elementSpills.forEach(Spill::discard)
            return if (tooDeep) ScannedElement.TooDeep(keys) else ScannedElement.TooBig(keys)
        }
        val json = runCatching { Json.parseToJsonElement(kept.toString(Charsets.UTF_8.name())) }.getOrNull()
        if (json == null) {
            elementSpills.forEach(Spill::discard)
            return ScannedElement.Broken
        }
        return ScannedElement.Value(json, kept.size(), depth, elementSpills)
    }

    /** Reads on to the element's end without keeping it. */
    private fun drop() {
        keep = false
        kept.reset()
    }

    /**
     * Reads a string after its opening quote into the kept element (quotes included), spilling it
     * when it [maySpill], is a data URL and is longer than [SPILL_AT]. Returns its raw text when it
     * stayed short enough to be a key, else null.
     */
    private fun string(maySpill: Boolean, elementSpills: MutableList<Spill>): String? {
        val raw = ByteArrayOutputStream()
        var spill: Spill? = null
        var dropped = false
        var spillable = maySpill
        val unescape = Unescaper()
        var escaped = false
        while (true) {
            val b = read()
            // A string cut off by the end of the file leaves the element unterminated.
            if (b < 0 || (!escaped && b == '"'.code)) break
            escaped = !escaped && b == '\\'.code
            val open = spill
            if (open != null) {
                unescape.write(b, open)
                bytesSpilled++
                continue
            }
            if (!dropped) raw.write(b)
            if (keep && spillable && raw.size() > SPILL_AT) {
                // Only a data URL is spilled; long text stays in the element.
                spillable = false
                if (raw.toString(Charsets.ISO_8859_1.name()).startsWith(DATA_URL)) {
                    val opened = Spill.open(spillDir!!, nextSpill++, MAX_SPILL_BYTES)
                    raw.toByteArray().forEach { unescape.write(it.toInt() and 0xFF, opened) }
                    bytesSpilled += raw.size()
                    raw.reset()
                    elementSpills.add(opened)
                    // Tracked for close() from the moment it opens, so a read error mid-element
                    // still leaves it to be deleted.
                    spills.add(opened)
                    spill = opened
                    continue
                }
            }
            if (keep && kept.size() + raw.size() > maxElementBytes) {
                tooBig = true
                drop()
            }
            if (!keep && raw.size() > KEY_BYTES) {
                // Neither kept nor a key: nothing needs the text.
                dropped = true
                raw.reset()
            }
        }
        spill?.close()
        if (keep) {
            kept.write('"'.code)
            kept.write(if (spill != null) "$SPILL_REF${spill.index}".toByteArray() else raw.toByteArray())
            kept.write('"'.code)
        }
        return if (spill == null && !dropped && raw.size() <= KEY_BYTES) raw.toString(Charsets.UTF_8.name()) else null
    }

    private var nextSpill = 0

    /** Decodes JSON string escapes on their way into a spill. */
    private class Unescaper {
        private var escaped = false
        private var hexLeft = 0
        private var code = 0

        fun write(b: Int, spill: Spill) {
            when {
                hexLeft > 0 -> {
                    code = code * 16 + Character.digit(b, 16).coerceAtLeast(0)
                    if (--hexLeft == 0) String(Character.toChars(code)).toByteArray().forEach { spill.write(it.toInt() and 0xFF) }
                }
                escaped -> {
                    escaped = false
                    when (b) {
                        'u'.code -> { hexLeft = 4; code = 0 }
                        'n'.code -> spill.write('\n'.code)
                        't'.code -> spill.write('\t'.code)
                        'r'.code -> spill.write('\r'.code)
                        'b'.code -> spill.write('\b'.code)
                        'f'.code -> spill.write(0x0C)
                        else -> spill.write(b)
                    }
                }
                b == '\\'.code -> escaped = true
                else -> spill.write(b)
            }
        }
    }

    companion object {
        const val MAX_ELEMENT_BYTES = 8 * 1024 * 1024

        const val MAX_DEPTH = 64

        /** Data URLs longer than this are spilled when a spill folder is given. */
        const val SPILL_AT = 64 * 1024

        /** Largest spill; an image data URL beyond it is not read back. */
        const val MAX_SPILL_BYTES = 32L * 1024 * 1024

        private const val DATA_URL = "data:"

        /** How a spilled string is referred to inside its element. */
        const val SPILL_REF = "galdator-spill:"

        /** Longest string still read back as a key. */
        private const val KEY_BYTES = 4096
    }
}
