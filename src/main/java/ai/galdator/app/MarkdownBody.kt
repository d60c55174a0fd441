/*
 * Renders a model reply, which may still be streaming, as Material 3 markdown. The text is split
 * into settled blocks and an unfinished tail, rejoined, parsed once per distinct string, and drawn
 * through a custom success slot that lays out each resolved block itself. One remembered
 * MarkdownBlocks instance links the two steps: its handler is installed at parse time and later
 * resolves the parse state into blocks. When a RevealFade is given, blocks starting in the last
 * `suffix` characters fade from transparent to opaque each time its key changes.
 */
package ai.galdator.app

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mikepenz.markdown.compose.MarkdownElement
import com.mikepenz.markdown.compose.components.MarkdownComponents
import com.mikepenz.markdown.compose.components.markdownComponents
import com.mikepenz.markdown.compose.elements.MarkdownCodeBlock
import com.mikepenz.markdown.compose.elements.MarkdownCodeFence
import com.mikepenz.markdown.m3.Markdown
import com.mikepenz.markdown.m3.markdownColor
import com.mikepenz.markdown.m3.markdownTypography
import com.mikepenz.markdown.model.NoOpImageTransformerImpl
import com.mikepenz.markdown.model.markdownAnimations
import com.mikepenz.markdown.model.markdownDimens
import com.mikepenz.markdown.model.markdownPadding
import com.mikepenz.markdown.model.parseMarkdown

/**
 * Renders the model's reply as markdown via [parseMarkdown]+[Markdown] (mikepenz).
 *
 * While streaming, the settled blocks are joined with the display form of the
 * unfinished tail; blocks from [MarkdownBlocks] starting at or after the fade
 * offset are revealed with an alpha animation.
 */
@Composable
fun MarkdownBody(
    markdown: String,
    streaming: Boolean,
    fade: RevealFade? = null,
) {
    // Empty input skips parsing entirely: an ellipsis shows while streaming, an empty Text
    // otherwise.
    if (markdown.isEmpty()) {
        Text(
            if (streaming) "…" else "",
            style = MaterialTheme.typography.bodyLarge,
        )
        return
    }
    // Keyed on the raw text, so splitting reruns only when the reply changes, not on every
    // recomposition.
    val split = remember(markdown) { MarkdownStreamSplitter.split(markdown) }
    // Only a streaming tail is turned into its display form; a finished reply keeps the tail
    // exactly as split.
    val tail = if (streaming) MarkdownStreamSplitter.displayTail(split.tail) else split.tail
    // Pieces are joined with a blank line so each parses as its own block, and an empty tail is
    // dropped to avoid a trailing separator; settled ["a","b"] with tail "" gives "a\n\nb".
    val renderedMarkdown =
        (split.settled + listOfNotNull(tail.takeIf { it.isNotEmpty() }))
            .joinToString("\n\n")
    // Code blocks are set at 0.882 of the body text size.
    val body = MaterialTheme.typography.bodyLarge
    // With a 16sp body, code is about 14.1sp with a line height of about 19.6sp.
    val bodySize = body.fontSize * 0.882f
    val mono =
        body.copy(
            fontFamily = FontFamily.Monospace,
            fontSize = bodySize,
            lineHeight = bodySize * 1.39f,
        )
    // Link colour is one of two blues, picked by whether the label colour is light (luminance
    // above 0.5).
    val disc =
        if (GaldatorColors.label.luminance() > 0.5f) Color(0xFF0099FF) else Color(0xFF3366FF)
    // Remembered without a key, so the same instance serves every parse and every resolve for this
    // composable's lifetime.
    val blocks = remember { MarkdownBlocks() }
    val parsed =
        remember(renderedMarkdown) {
            // Reparsed only when the joined string changes; the reference-link handler comes from
            // the shared blocks for this exact string.
            parseMarkdown(
                renderedMarkdown,
                referenceLinkHandler = blocks.handlerFor(renderedMarkdown),
            )
        }
    val components =
        remember {
            // Built once: fenced and indented code both render through WrappedCode, ignoring the
            // language argument, and images render nothing.
            markdownComponents(
                codeFence = {
                    MarkdownCodeFence(it.content, it.node, it.typography.code) { code, _, style ->
                        WrappedCode(code, style)
                    }
                },
                codeBlock = {
                    MarkdownCodeBlock(it.content, it.node, it.typography.code) { code, _, style ->
                        WrappedCode(code, style)
                    }
                },
                image = { },
            )
        }
    val imageTransformer = remember { NoOpImageTransformerImpl() }
    val colors = markdownColor(
        text = GaldatorColors.label,
        codeBackground = GaldatorColors.secondaryBackground,
        inlineCodeBackground = GaldatorColors.secondaryBackground,
        dividerColor = GaldatorColors.separator,
    )
    // Headings scale the body size and use 1.2× line height; with a 16sp body, h1 is about 37.6sp
    // with a line height of about 45.2sp.
    fun head(scale: Float) = body.copy(fontSize = body.fontSize * scale, fontWeight = FontWeight.SemiBold, lineHeight = body.fontSize * scale * 1.2f)
    val typography =
        markdownTypography(
            h1 = head(2.353f), h2 = head(1.882f), h3 = head(1.647f), h4 = head(1.412f), h5 = head(1.294f), h6 = head(1.0f),
            text = body, code = mono, inlineCode = body.copy(fontFamily = FontFamily.Monospace),
            quote = body, paragraph = body, bullet = body, list = body,
            textLink = TextLinkStyles(SpanStyle(color = disc)),
        )
    val dims =
        markdownDimens(
            codeBackgroundCornerSize = 4.dp,
        )
    val pad =
        markdownPadding(
            codeBlock = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
        )
    // Text size changes are applied without animation.
    val animations = markdownAnimations(animateTextSize = { this })

    Column {
        // The success slot replaces the library's default layout so each block can be wrapped in
        // its own fade layer.
        Markdown(
            parsed,
            colors = colors,
            typography = typography,
            modifier = Modifier.fillMaxWidth(),
            padding = pad,
            dimens = dims,
            imageTransformer = imageTransformer,
            components = components,
            animations = animations,
            success = { state, content, modifier ->
                Column(modifier) {
                    // Keyed on fade.key so a new reveal gets a fresh Animatable
                    // and re-runs the 0→1 animation.
                    val reveal = remember(fade?.key) { Animatable(if (fade == null) 1f else 0f) }
                    // The animation restarts only when the fade key changes; with no fade the
                    // value stays at 1.
                    LaunchedEffect(fade?.key) {
                        if (fade != null) reveal.animateTo(1f, Motion.paragraph())
                    }
                    // Start offset of the fading region; for a trimmed length of 120 and a suffix
                    // of 30, blocks whose node starts at offset 90 or later fade in.
                    val fadeFrom = fade?.let { renderedMarkdown.trimEnd().length - it.suffix }
                    blocks.resolve(state).forEach { block ->
                        if (fadeFrom != null && block.node.startOffset >= fadeFrom) {
                            // Reading the alpha inside the graphicsLayer block updates the fade at
                            // draw time without recomposing the block.
                            Box(Modifier.graphicsLayer { alpha = reveal.value }) {
                                MarkdownBlock(block = block, components = content)
                            }
                        } else {
                            MarkdownBlock(block = block, components = content)
                        }
                    }
                }
            },
        )
    }
}

/** Code block: full width on a rounded secondary background with 14/8 padding; long lines wrap. */
@Composable
private fun WrappedCode(
    code: String,
    style: TextStyle,
) {
    // Padding is applied after the background so the 14/8 inset falls inside the rounded fill; the
    // test tag lets UI tests find code blocks.
    Text(
        text = code,
        modifier =
            Modifier
                .fillMaxWidth()
                .testTag("reply.code")
                .background(GaldatorColors.secondaryBackground, RoundedCornerShape(4.dp))
                .padding(horizontal = 14.dp, vertical = 8.dp),
        softWrap = true,
        style = style,
    )
}

/**
 * Renders one resolved block by handing its node and source content to the library's
 * MarkdownElement, using the components from the success slot.
 */
@Composable
private fun MarkdownBlock(
    block: MarkdownBlocks.Block,
    components: MarkdownComponents,
) {
    MarkdownElement(
        node = block.node,
        components = components,
        content = block.content,
    )
}
