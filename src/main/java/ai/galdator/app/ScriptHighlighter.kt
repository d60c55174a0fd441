package ai.galdator.app

object ScriptHighlighter {
    enum class Tok { BASE, COMMENT, STRING }

    data class Run(val text: String, val tok: Tok)

    /** Split [code] into runs of base text / `#` comment (through end of line) / `"` or
     * `'` string literal. No keyword list; only comments and strings are split out. */
    fun runs(code: String): List<Run> {
        val out = mutableListOf<Run>()
        val cur = StringBuilder()
        var tok = Tok.BASE
        var quote: Char? = null
        var inComment = false
        fun flush() {
            if (cur.isNotEmpty()) {
                out.add(Run(cur.toString(), tok))
                cur.setLength(0)
            }
        }
        fun emit(c: Char, t: Tok) {
            // Consecutive characters of the same token merge into one run. A run is emitted only
            // when the token changes.
            if (t != tok) {
                flush(); tok = t
            }
            cur.append(c)
        }
        /**
         * The comment state is checked before the string state, so quotes inside a comment stay
         * comment text. Inside a string, '#' stays string text.
         */
        for (c in code) {
            when {
                inComment -> {
                    emit(c, Tok.COMMENT)
                    // The newline that ends a comment belongs to the comment run.
                    if (c == '\n') inComment = false
                }
                quote != null -> {
                    emit(c, Tok.STRING)
                    // An unclosed string ends at the line break, so it cannot colour the following
                    // lines.
                    if (c == quote || c == '\n') quote = null
                }
                c == '#' -> {
                    emit(c, Tok.COMMENT); inComment = true
                }
                c == '"' || c == '\'' -> {
                    quote = c; emit(c, Tok.STRING)
                }
                else -> emit(c, Tok.BASE)
            }
        }
        flush()
        return out
    }

    /** A line-number gutter ("1\n2\n…") matching [code]'s line count. */
    fun lineNumbers(code: String): String {
        // The count is newlines plus one, so "a\nb\n" gives 3 lines, including the empty last
        // line.
        val n = code.count { it == '\n' } + 1
        return (1..maxOf(1, n)).joinToString("\n")
    }

    /** Each line paired with whether it's a comment line (leading whitespace then `#`). */
    fun commentLines(code: String): List<Pair<String, Boolean>> =
        code.split("\n").map { line -> line to line.trimStart(' ', '\t').startsWith("#") }
}
