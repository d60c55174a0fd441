package ai.galdator.app

/**
 * Alt text for a markdown image node, or `[image]` when it has none.
 */
object MarkdownImageAlt {
    /**
     * The lazy match stops at the first `]`, and the alt text may span lines.
     */
    private val PATTERN = Regex("""!\[(.*?)\]""", RegexOption.DOT_MATCHES_ALL)

    /**
     * Both `![](x.png)` and text without `![` give `[image]`.
     */
    fun altText(rawImageNode: String): String =
        PATTERN.find(rawImageNode)?.groupValues?.get(1)?.takeIf { it.isNotEmpty() } ?: "[image]"
}
