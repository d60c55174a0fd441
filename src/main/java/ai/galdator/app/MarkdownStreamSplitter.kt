package ai.galdator.app

/**
 * Block-level boundaries for progressive Markdown rendering.
 *
 * [split] settles the pending block only once a blank line is followed by a hard
 * block start; everything else stays in the open tail.
 */
internal object MarkdownStreamSplitter {
    /** Completed leading blocks plus the open tail. */
    data class Split(val settled: List<String>, val tail: String)

    /**
     * Lines that terminate the previous block where they stand. Indented code and
     * `-`, `*`, `+` or ordered list items followed by a space are excluded, since
     * they can continue an enclosing list.
     */
    private fun isHardBlockStart(line: String): Boolean {
        if (line.startsWith("    ")) return false // indented code: content, never an opener
        val trimmed = line.trimStart()
        if (trimmed.isEmpty()) return false
        return when (trimmed[0]) {
            '#', '>', '`', '~', '|' -> true
            '-', '*', '+' -> trimmed.getOrNull(1) != ' '
            else -> {
                if (!trimmed[0].isDigit()) return true
                val tail = trimmed.dropWhile { it.isDigit() }
                val marker = tail.firstOrNull()
                // Digits followed by `.` or `)` and a space form an ordered list item.
                (marker != '.' && marker != ')') || tail.getOrNull(1) != ' '
            }
        }
    }

    /**
     * Vertical spacing around a block, in `em` relative to the markdown base text
     * size: `(top, bottom)`.
     */
    fun spacingEm(block: String): Pair<Double, Double> {
        val line = block.trimStart()
        return when (line.firstOrNull()) {
            '#' -> 1.6 to 0.8
            '`', '~' -> 0.88 to 0.0
            '|' -> 1.6 to 1.6
            '-', '*', '_' ->
                if (line.getOrNull(1) != ' ') 1.6 to 1.6 else 0.8 to 0.0
            else -> 0.8 to 0.0
        }
    }

    /**
     * The spacing of a blank run collapsed between two blocks: the larger
     * adjoining margin.
     */
    fun collapsedSpacingEm(previous: String, next: String): Double =
        maxOf(spacingEm(previous).second, spacingEm(next).first)

    fun split(markdown: String): Split {
        if (markdown.isEmpty()) return Split(emptyList(), "")
        val lines = markdown.split("\n")
        val settled = mutableListOf<String>()
        val pending = mutableListOf<String>()
        var inFence = false
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            // A line starting with ``` or ~~~ after any leading whitespace toggles
            // the fence. Quoted fences ("> ```") are left unmatched.
            val fenceMarker = line.trimStart().take(3)
            if (fenceMarker == "```" || fenceMarker == "~~~") inFence = !inFence
            // A blank line inside an open fence is code content, not breathing room.
            if (line.trim().isEmpty() && !inFence && pending.isNotEmpty()) {
                var next = i + 1
                while (next < lines.size && lines[next].trim().isEmpty()) next++
                // Never settle when the hard start is the last line, so the tail
                // always keeps at least one line after it.
                if (next < lines.size - 1 && isHardBlockStart(lines[next])) {
                    settled.add(pending.joinToString("\n"))
                    pending.clear()
                    i = next
                    continue
                }
            }
            pending.add(line)
            i++
        }
        return Split(settled, pending.joinToString("\n"))
    }

    /**
     * The open tail text to render. Inside an unclosed fence it is shown raw;
     * otherwise a trailing unfinished table, link and emphasis marker are
     * stabilized in plain text before the renderer's parser sees the tail.
     */
    fun displayTail(tail: String): String {
        if (tail.isEmpty()) return tail
        if (isInsideUnclosedFence(tail)) return tail
        return stabilizeIncompleteEmphasis(stabilizeIncompleteLink(stabilizeIncompleteTable(tail)))
    }

    /**
     * Close `**…` / `*…` / `__…` / `_…` emphasis markers left open by a live tail,
     * mirroring CommonMark's delimiter rules: openers must be left-flanking,
     * closers right-flanking, intraword `_` never matches. Only emphasis and
     * same-run-length code spans are modeled. The scan restarts at the last blank
     * line and abandons entirely on an unclosed code span, so it is bounded by one
     * open paragraph.
     */
    private fun stabilizeIncompleteEmphasis(markdown: String): String {
        val start = markdown.lastIndexOf("\n\n").let { if (it < 0) 0 else it + 2 }
        data class Run(val at: Int, val ch: Char, val len: Int)
        val openers = mutableListOf<Run>()
        val closers = mutableListOf<Run>()
        var pos = start
        var codeTicks = 0 // length of the open code-span fence, 0 = outside
        while (pos < markdown.length) {
            val c = markdown[pos]
            if (c == '\\' && codeTicks == 0) {
                pos += 2 // skip the escaped character
                continue
            }
            if (c == '`') {
                var len = 0
                while (pos < markdown.length && markdown[pos] == '`') {
                    len++
                    pos++
                }
                when {
                    codeTicks == 0 -> codeTicks = len
                    codeTicks == len -> codeTicks = 0
                }
                continue
            }
            if (codeTicks == 0 && (c == '*' || c == '_')) {
                var len = 0
                while (pos + len < markdown.length && markdown[pos + len] == c) len++
                val before = markdown.getOrNull(pos - 1)?.takeIf { pos > start }
                val after = markdown.getOrNull(pos + len)
                val afterIsWord = after != null && !after.isWhitespace()
                val beforeIsWord = before != null && !before.isWhitespace()
                // Intraword `_` is neither an opener nor a closer.
                val intraword =
                    c == '_' && before?.isLetterOrDigit() == true && after?.isLetterOrDigit() == true
                if (!intraword) {
                    var matched = false
                    if (beforeIsWord) {
                        val i = openers.indexOfLast { it.ch == c }
                        if (i >= 0) {
                            openers.subList(i, openers.size).clear()
                            matched = true
                        }
                    }
                    if (!matched) {
                        if (afterIsWord) {
                            openers.add(Run(pos, c, len))
                        } else if (after == null && before != null) {
                            // A run at the very end after text is a dangling closer.
                            closers.add(Run(pos, c, len))
                        }
                    }
                }
                pos += len
                continue
            }
            pos++
        }
        if (codeTicks != 0) return markdown
        // Remove the marks from the end backwards so earlier offsets stay valid.
        val removals = (openers + closers).sortedByDescending { it.at }
        if (removals.isEmpty()) return markdown
        val buffer = StringBuilder(markdown)
        for (run in removals) buffer.delete(run.at, run.at + run.len)
        return buffer.toString()
    }

    /** Odd number of fence lines: everything after the opener is code content. */
    private fun isInsideUnclosedFence(markdown: String): Boolean =
        markdown.split("\n").count {
            val marker = it.trimStart().take(3)
            marker == "```" || marker == "~~~"
        } % 2 == 1

    private fun isTableLine(line: String): Boolean = line.trimStart().firstOrNull() == '|'

    private fun isCompleteTableRow(line: String): Boolean =
        isTableLine(line) && line.count { it == '|' } >= 2

    /** True when the block already has a real divider row; no synthetic can follow it. */
    private fun isSeparatorRow(line: String): Boolean {
        if (!isTableLine(line)) return false
        val body = line.filterNot { it == '|' || it == ' ' || it == ':' }
        return body.isNotEmpty() && body.all { it == '-' }
    }

    /** Column count of a table row after stripping the leading/trailing pipe. */
    private fun tableColumnCount(header: String): Int {
        val cells = header.split('|').toMutableList()
        if (cells.firstOrNull()?.trim()?.isEmpty() == true) cells.removeAt(0)
        if (cells.lastOrNull()?.trim()?.isEmpty() == true) cells.removeAt(cells.lastIndex)
        // At least one column, even for a malformed header such as `||`.
        return cells.size.coerceAtLeast(1)
    }

    private fun separatorRow(columns: Int): String =
        "|" + List(columns) { " --- " }.joinToString("|") + "|"

    /**
     * Close a table block on screen before its first divider row arrives, without
     * trusting unfinished text as a row: a cut final row is dropped and a divider
     * with a safe column count is inserted after the first complete row.
     */
    private fun stabilizeIncompleteTable(markdown: String): String {
        val lines = markdown.split("\n")
        var end = lines.size
        while (end > 0 && lines[end - 1].trim().isEmpty()) end--
        var start = end
        while (start > 0 && isTableLine(lines[start - 1])) start--

        val block = lines.subList(start, end)
        if (block.isEmpty() || block.any(::isSeparatorRow)) return markdown

        val repaired = ArrayList<String>(block.size + 1)
        repaired += block
        // Without trailing blank lines the last row may still be streaming, so drop
        // it when it is incomplete.
        if (end == lines.size && repaired.isNotEmpty() && !isCompleteTableRow(repaired.last())) {
            repaired.removeAt(repaired.lastIndex)
        }

        // The divider goes right after the first complete row.
        val firstCompleteRow = repaired.indexOfFirst(::isCompleteTableRow)
        if (firstCompleteRow < 0) {
            return (lines.subList(0, start) + repaired + lines.subList(end, lines.size))
                .joinToString("\n")
        }
        repaired.add(
            firstCompleteRow + 1,
            separatorRow(tableColumnCount(repaired[firstCompleteRow])),
        )
        return (lines.subList(0, start) + repaired + lines.subList(end, lines.size))
            .joinToString("\n")
    }

    /**
     * When a link or image is open at the end of the tail, render its already
     * transmitted visible text instead of the raw source chrome. Its still-pending
     * `](url)` part is dropped; an open image is dropped entirely.
     */
    private fun stabilizeIncompleteLink(markdown: String): String {
        val open = lastLinkOpener(markdown) ?: return markdown
        val isImage = open > 0 && markdown[open - 1] == '!'
        val start = if (isImage) open - 1 else open
        val afterOpen = markdown.substring(open + 1)
        val closeLabel = afterOpen.indexOf(']')
        if (closeLabel < 0) {
            val prefix = markdown.substring(0, start)
            return if (isImage) prefix else prefix + afterOpen
        }

        val label = afterOpen.substring(0, closeLabel)
        val afterLabel = afterOpen.substring(closeLabel + 1)
        if (afterLabel.firstOrNull() == '(' && !linkDestinationClosed(afterLabel)) {
            val prefix = markdown.substring(0, start)
            return if (isImage) prefix else prefix + label
        }
        return markdown
    }

    private fun lastLinkOpener(markdown: String): Int? {
        var open: Int? = null
        var i = 0
        var codeTicks = 0
        while (i < markdown.length) {
            if (markdown[i] == '\\' && codeTicks == 0) {
                i += 2
                continue
            }
            if (markdown[i] == '`') {
                var len = 0
                while (i < markdown.length && markdown[i] == '`') {
                    len++
                    i++
                }
                when {
                    codeTicks == 0 -> codeTicks = len
                    codeTicks == len -> codeTicks = 0
                }
                continue
            }
            if (codeTicks == 0) {
                if (markdown[i] == '[') open = i
            }
            i++
        }
        return if (codeTicks == 0) open else null
    }

    /**
     * Whether the destination's parentheses close before a line break; text inside
     * `<…>` is skipped.
     */
    private fun linkDestinationClosed(afterOpenParen: String): Boolean {
        var inAngleDestination = false
        var depth = 0
        for (ch in afterOpenParen) {
            when {
                inAngleDestination -> if (ch == '>') inAngleDestination = false
                ch == '\n' -> return false
                ch == '<' -> inAngleDestination = true
                ch == '(' -> depth++
                ch == ')' -> if (--depth == 0) return true
            }
        }
        return false
    }
}
