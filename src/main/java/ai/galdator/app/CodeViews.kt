/*
 * Renders source text as dark, syntax-colored code panels in Jetpack Compose. highlightedScript
 * turns ScriptHighlighter's token runs into one colored AnnotatedString. SelfVerifyScriptCard
 * shows that string beside a line-number gutter, under a header bar with a filename and a copy
 * button. CodeBlock is a simpler Card that only grays comment lines. Each panel keeps a remembered
 * "copied" flag that its copy click sets to true after calling onCopy, and nothing here sets it
 * back.
 */
package ai.galdator.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

/** Syntax-highlighted code presentation used by the self-verify script card
 *  and the generic code blocks. */

private val codeBG = Color(0xFF1A1C21)
/**
 * The header bar is slightly lighter than the body background. The next three colors match
 * ScriptHighlighter's token kinds one to one, and the last one is for the line-number gutter.
 */
private val codeBarBG = Color(0xFF24262E)
private val codeFG = Color(0xFFD9DEE8)
private val commentFG = Color(0xFF708090)
private val stringFG = Color(0xFF8FCA87)
private val gutterFG = Color(0xFF5C6675)

/**
 * Runs are appended in order, each in its own color span, so the text equals the runs joined
 * together and only the color varies. The when has no else branch, so it compiles only while these
 * three cases cover every Tok.
 */
fun highlightedScript(code: String): AnnotatedString =
    buildAnnotatedString {
        for (run in ScriptHighlighter.runs(code)) {
            val color =
                when (run.tok) {
                    ScriptHighlighter.Tok.BASE -> codeFG
                    ScriptHighlighter.Tok.COMMENT -> commentFG
                    ScriptHighlighter.Tok.STRING -> stringFG
                }
            withStyle(SpanStyle(color = color)) { append(run.text) }
        }
    }

@Composable
fun SelfVerifyScriptCard(script: String, onCopy: (String) -> Unit, modifier: Modifier = Modifier) {
    // remember has no key here, so the flag survives recomposition and also a change of script.
    // Once set to true, the button keeps showing "copied".
    val copied = remember { mutableStateOf(false) }
    val mono = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace)

    // Filename label for the header bar.
    val fileTag = @Composable { modifierArg: Modifier ->
        Text(
            "galdator_verify.py",
            modifier = modifierArg,
            color = Color(0xFFADB5C4),
            style = mono,
            maxLines = 1,
            overflow = TextOverflow.MiddleEllipsis,
        )
    }
    // Reading copied.value inside this lambda makes the button recompose when a copy happens. A
    // copied button switches to the OK tone with a faint tinted circle, and an uncopied one shows
    // a light-blue glyph on a translucent white circle.
    val copyBtn = @Composable {
        val tint = if (copied.value) color(TrustTone.OK) else Color(0xFF8CB8FF)
        val bg = Modifier
            .clip(CircleShape)
            .background(if (copied.value) tint.copy(alpha = 0.22f) else Color.White.copy(alpha = 0.1f))
        // The lambda is rebuilt only when onCopy or script changes. It hands over the whole
        // unhighlighted script first and then sets the flag.
        val onClick = remember(onCopy, script) { { onCopy(script); copied.value = true } }
        Row(
            modifier = bg.clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (copied.value) {
                Text("✓", color = tint, style = MaterialTheme.typography.labelSmall)
            } else {
                CopyGlyph(color = tint, size = 12.dp)
            }
            Text(
                if (copied.value) "copied" else "copy",
                color = tint,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold),
            )
        }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(codeBG, RoundedCornerShape(12.dp)),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // The header bar.
        val bar = Modifier
            .fillMaxWidth()
            .background(codeBarBG, RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp)
        if (isAccessibilitySize()) {
            // At accessibility text sizes, stack instead of sharing one row:
            // the title gets the full card width and the copy button sits
            // beneath it.
            Column(modifier = bar, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    TerminalGlyph(color = Color(0xFFADB5C4))
                    fileTag(Modifier)
                }
                copyBtn()
            }
        } else {
            Row(modifier = bar, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                TerminalGlyph(color = Color(0xFFADB5C4))
                // With fill = false, the filename takes only its natural width but can still
                // shrink and middle-ellipsize when space runs short. The tiny-weight Spacer soaks
                // up any leftover width, which pushes the copy button to the far end.
                fileTag(Modifier.weight(1f, fill = false))
                Spacer(Modifier.weight(0.01f))
                copyBtn()
            }
        }
        HorizontalDivider(color = Color.Black.copy(alpha = 0.5f))

        // The script body: highlighted text beside a line-number gutter,
        // scrolling inside a region capped at 300dp.
        Row(
            modifier = Modifier
                .heightIn(max = 300.dp)
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The gutter is a separate Text with the same monospace style inside the same vertical
            // scroll, so its numbers stay level with the code lines. Only the code Text scrolls
            // sideways, so the gutter stays in view.
            Text(ScriptHighlighter.lineNumbers(script), color = gutterFG, style = mono)
            Text(
                highlightedScript(script),
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                style = mono,
            )
        }
    }
}

// A labelled code panel with a copy button. Comment lines are grayed and the
// code scrolls inside a region capped at 240dp.
@Composable
fun CodeBlock(label: String, code: String, onCopy: (String) -> Unit, modifier: Modifier = Modifier) {
    // This flag works like the script card's: it is unkeyed and, once true, stays true while this
    // block is composed.
    val copied = remember { mutableStateOf(false) }
    val mono = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace)
    Card(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the label all the width the button leaves, which pins the button to
            // the end. Long labels are cut at one line.
            Text(
                "⌘ $label",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
            // Keyed on onCopy and code, so a new code string gets a click handler that copies the
            // new text.
            val onClick = remember(onCopy, code) { { onCopy(code); copied.value = true } }
            TextButton(onClick = onClick) {
                Text(
                    if (copied.value) "✓" else "⧉",
                    color =
                        if (copied.value) color(TrustTone.OK) else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        HorizontalDivider()
        val showing =
            buildAnnotatedString {
                // commentLines pairs each line with a flag saying whether it is a comment. Each
                // line is appended in gray if it is a comment, or in Color.Unspecified otherwise,
                // which lets Text use its normal color.
                val lines = ScriptHighlighter.commentLines(code)
                val lastLineIndex = code.count { ch -> ch == '\n' }
                for ((index, entry) in lines.withIndex()) {
                    val (line, isComment) = entry
                    val color = if (isComment) Color.Gray else Color.Unspecified
                    withStyle(SpanStyle(color = color)) {
                        append(line)
                        if (index < lastLineIndex) append("\n")
                    }
                }
            }
        // Both scrolls sit on one Text, so the block scrolls in both directions inside a height
        // capped at 240dp. The padding comes after the scrolls, so it scrolls along with the
        // content.
        Text(
            showing,
            modifier = Modifier
                .heightIn(max = 240.dp)
                .verticalScroll(rememberScrollState())
                .horizontalScroll(rememberScrollState())
                .padding(12.dp),
            style = mono,
        )
    }
}
