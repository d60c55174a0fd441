package ai.galdator.app

import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.isUnspecified
import java.lang.Math.rint

/**
 * Records the elements a screen renders, one [Row] per element, and writes them
 * out as JSON. Rows are keyed by kind, normalised text and glyph; two different
 * elements on the same key are refused.
 */
class RenderRecorder(val screen: String) {

    /**
     * Every value field is null when its argument was not given; measurements are rounded to one
     * decimal and text is already normalised, so equal rows compare equal.
     */
    data class Row(
        val screen: String,
        val kind: String,
        val text: String,
        val glyph: String? = null,
        val fontSize: Double? = null,
        val fontWeight: Int? = null,
        val color: String? = null,
        val padTop: Double? = null,
        val padLeading: Double? = null,
        val padBottom: Double? = null,
        val padTrailing: Double? = null,
        val corner: Double? = null,
    )

    companion object {
        /** Collapses whitespace runs to one space, trims and lowercases. */
        fun normalise(s: String): String =
            s.replace(Regex("\\s+"), " ").trim().lowercase()

        /** Rounds to one decimal place. */
        private fun round1(v: Double): Double =
            Math.round(v * 10.0) / 10.0

        /** Integral values are written without a fraction, e.g. `16` rather than `16.0`. */
        private fun num(v: Double): String =
            if (v == rint(v)) v.toInt().toString() else v.toString()

        /**
         * Backslashes are escaped first so the backslashes added for quotes and newlines are not
         * doubled.
         */
        private fun quote(s: String): String =
            "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""
    }

    /** Recorded rows by join key, in insertion order; sorted when written. */
    private val rows = LinkedHashMap<String, Row>()

    /** Identifies an element within a screen: kind, text and glyph, NUL-separated. */
    private fun joinKey(row: Row): String = "${row.kind}\u0000${row.text}\u0000${row.glyph ?: ""}"

    /**
     * Declare one rendered element. An element with blank text and no glyph is
     * not recorded.
     */
    fun row(
        kind: String,
        text: String? = null,
        glyph: String? = null,
        fontSize: TextUnit? = null,
        fontWeight: FontWeight? = null,
        color: String? = null,
        padding: Padding? = null,
        corner: Dp? = null,
    ) {
        // Text that is null or only whitespace normalises to empty; such a row is kept only if it
        // has a glyph.
        val norm = normalise(text ?: "")
        if (norm.isEmpty() && glyph == null) return
        // An unspecified font size counts as absent; 15.96 becomes 16.0 and is written as 16.
        val r = Row(
            screen = screen,
            kind = kind,
            text = norm,
            glyph = glyph,
            fontSize = fontSize?.takeUnless { it.isUnspecified }?.let { round1(it.value.toDouble()) },
            fontWeight = fontWeight?.weight,
            color = color,
            padTop = padding?.let { round1(it.top.value.toDouble()) },
            padLeading = padding?.let { round1(it.leading.value.toDouble()) },
            padBottom = padding?.let { round1(it.bottom.value.toDouble()) },
            padTrailing = padding?.let { round1(it.trailing.value.toDouble()) },
            corner = corner?.let { round1(it.value.toDouble()) },
        )
        // The first recording of a key keeps its slot; an equal repeat changes nothing.
        val key = joinKey(r)
        val existing = rows[key]
        if (existing == null) {
            rows[key] = r
            return
        }
        // Recording the same element again is fine; two different elements on one
        // key cannot be told apart by the join, so they are refused.
        check(existing == r) {
            "render record: two different elements share the key " +
                "kind=${r.kind} text=\"${r.text}\" glyph=${r.glyph} on screen $screen." +
                "\n  first:  $existing\n  second: $r" +
                "\nThe join cannot tell them apart, so a diff over this screen would be " +
                "silently wrong. Give one of them a distinct kind, or do not record it. " +
                "See docs/RENDER_RECORD.md."
        }
    }

    /** Emit the screen and its rows, sorted by join key. */
    fun toJson(): String {
        val sb = StringBuilder()
        sb.append("{\n  \"screen\": ").append(quote(screen)).append(",\n  \"rows\": [\n")
        // Sorting by key makes the output independent of the order elements were recorded, so
        // recordings of one screen diff cleanly.
        val sorted = rows.values.sortedBy { joinKey(it) }
        for ((i, r) in sorted.withIndex()) {
            sb.append("    ").append(json(r))
            // No comma after the last row, since JSON does not allow a trailing comma.
            if (i != sorted.lastIndex) sb.append(",")
            sb.append("\n")
        }
        sb.append("  ]\n}\n")
        return sb.toString()
    }

    private fun json(r: Row): String {
        // Keys are written in a fixed order and absent values are left out rather than written as
        // null.
        val s = StringBuilder("{\"kind\": ").append(quote(r.kind))
        s.append(", \"text\": ").append(quote(r.text))
        r.glyph?.let { s.append(", \"glyph\": ").append(quote(it)) }
        r.fontSize?.let { s.append(", \"fontSize\": ").append(num(it)) }
        r.fontWeight?.let { s.append(", \"fontWeight\": ").append(it) }
        r.color?.let { s.append(", \"color\": ").append(quote(it)) }

        // All four sides are set together from one Padding, so the object is either complete or
        // absent; a missing side would be written as 0.
        val anyPad = r.padTop != null || r.padLeading != null || r.padBottom != null || r.padTrailing != null
        if (anyPad) {
            s.append(", \"padding\": {\"top\": ").append(num(r.padTop ?: 0.0))
            s.append(", \"leading\": ").append(num(r.padLeading ?: 0.0))
            s.append(", \"bottom\": ").append(num(r.padBottom ?: 0.0))
            s.append(", \"trailing\": ").append(num(r.padTrailing ?: 0.0))
            s.append("}")
        }
        r.corner?.let { s.append(", \"corner\": ").append(num(it)) }
        s.append("}")
        return s.toString()
    }

    /** Per-side insets of a recorded element. */
    data class Padding(val top: Dp, val leading: Dp, val bottom: Dp, val trailing: Dp)
}
