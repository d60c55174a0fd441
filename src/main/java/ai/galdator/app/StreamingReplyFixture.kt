/*
 * Holds a fixed prompt and one long markdown reply, built once on first access to the object, so
 * reply rendering can be measured against identical text on each run. Every section repeats the
 * same prose and lists, with a code fence only in the second section and a table only in the
 * third.
 */
package ai.galdator.app

/**
 * A scripted reply for local performance work.
 */
object StreamingReplyFixture {
    /** Time between partial deliveries. */
    const val PARTIAL_INTERVAL_MS = 33L

    /** The prompt the scripted reply answers. */
    const val PROMPT = "how would I check an attested reply myself?"

    /** A long, well-formed reply with the structures the measure has to lay
     * out: headings, a list, a code fence, a table and quoted text. */
    val MARKDOWN: String = buildString {
        append("# Checking an attested reply yourself\n\n")
        append("The short version: the quote binds the **code**, the collateral binds the **platform**, ")
        append("and the signature binds the **reply**. Each of those is a separate check, and each can fail on ")
        append("its own, so it is worth walking through them one at a time.\n\n")
        // Six titles give sections numbered 1 to 6; i is zero-based, so the heading, the command
        // and the anchor all use i + 1.
        for ((i, section) in listOf(
            "The quote",
            "The collateral",
            "The signature",
            "The build",
            "The transport",
            "What is left on faith",
        ).withIndex()) {
            append("## ${i + 1}. $section\n\n")
            append("This step answers one question and only one. If it passes, you know something specific; ")
            append("if it fails, nothing after it means anything. Read the `$section` section of the report ")
            // The link text and its target are split across two appends but join into one link,
            // e.g. i = 0 gives [published build](#build-1).
            append("with `attest --raw --section ${i + 1}` and compare it against what the [published build]")
            append("(#build-${i + 1}) says.\n\n")
            append("- Fetch the report over a channel you already trust.\n")
            append("- Check the field named in this step:\n")
            // Two-space indents nest these items under the previous bullet.
            append("  - against the expected value, byte for byte;\n")
            append("  - and against the previous run, so a change is noticed.\n")
            append("- Write down what you checked and when.\n\n")
            // Only i == 1, the collateral section, gets the Kotlin fence; the escaped \$tcb stays
            // a literal dollar sign in the text.
            if (i == 1) {
                append("```kotlin\n")
                append("val quote = TdxQuote.parse(report.bytes)\n")
                append("require(quote.mrTd.contentEquals(expected.mrTd)) { \"mrtd mismatch\" }\n")
                append("require(quote.mrConfigId.contentEquals(expected.mrConfigId)) { \"config mismatch\" }\n")
                append("val tcb = collateral.tcbStatus(quote.fmspc)\n")
                append("check(tcb == TcbStatus.UP_TO_DATE) { \"platform is \$tcb\" }\n")
                append("```\n\n")
            }
            if (i == 2) {
                append("| field | quote | expected | verdict |\n")
                append("|---|---|---|---|\n")
                // Rows 0 to 5 repeat their digit three times, giving field-000 through field-555.
                repeat(6) { row ->
                    append("| field-$row$row$row | matches |\n")
                }
                append("\n")
            }
            append("1. Run the check.\n")
            append("2. Record the result.\n")
            append("3. Repeat it tomorrow, because collateral expires and a platform that was current can ")
            append("fall behind.\n\n")
            append("> A check you cannot rerun yourself is a claim, not a check.\n\n")
        }
        append("### Summary\n\n")
        append("Attestation proves the measurement cleanly. The silicon is an assumption you inherit, ")
        append("and the chain from the measurement back to source is only as good as the build being ")
        append("reproducible. None of this needs the provider's cooperation after the fact: everything ")
        // The last sentence has no trailing newline, so the reply ends without a closing blank
        // line.
        append("above runs on your own machine, against bytes you fetched yourself.")
    }
}
