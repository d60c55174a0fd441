package ai.galdator.app

import com.mikepenz.markdown.model.ReferenceLinkHandler
import com.mikepenz.markdown.model.ReferenceLinkHandlerImpl
import com.mikepenz.markdown.model.State
import org.intellij.markdown.ast.ASTNode

/**
 * Splits a parsed markdown document into its top-level blocks, one [Block] per child of the
 * parse node, in order.
 *
 * [resolve] reuses a block from the previous pass (by reference) when it sits at the same index
 * and has the same node type, the same length, and the same content in that range; any other
 * block is created anew.
 *
 * [handlerFor] checks the text for link definition lines. Text without them keeps the shared
 * [ReferenceLinkHandlerImpl] and allows reuse; text with them gets a fresh handler and disables
 * reuse for the following [resolve].
 */
class MarkdownBlocks {

    class Block(val node: ASTNode, val content: String)

    private var previous: List<Block> = emptyList()

    // Shared across passes for inputs without link definitions.
    private val handler = ReferenceLinkHandlerImpl()
    private var reuse = true

    /**
     * Call this on the same text before resolve, which reads the flag set here; the flag holds
     * until the next call.
     */
    fun handlerFor(text: String): ReferenceLinkHandler {
        reuse = !LINK_DEFINITION.containsMatchIn(text)
        return if (reuse) handler else ReferenceLinkHandlerImpl()
    }

    fun resolve(state: State.Success): List<Block> {
        val content = state.content
        val blocks = state.node.children.mapIndexed { i, node ->
            val cached = previous.getOrNull(i)
            // Offsets index the whole document text, so equal lengths are checked before
            // regionMatches compares the two ranges.
            val length = node.endOffset - node.startOffset
            if (reuse && cached != null &&
                cached.node.type == node.type &&
                cached.node.endOffset - cached.node.startOffset == length &&
                content.regionMatches(node.startOffset, cached.content, cached.node.startOffset, length)
            ) {
                // The reused block keeps its earlier node and content, whose offsets point into
                // the previous text.
                cached
            } else {
                Block(node, content)
            }
        }
        // Stored even when reuse was off, so the next pass compares against these blocks.
        previous = blocks
        return blocks
    }

    // A `[label]:` link definition at the start of a line, indented by at most three spaces.
    companion object {
        val LINK_DEFINITION = Regex("""(?m)^ {0,3}\[[^\]]+\]:""")
    }
}
