/*
 * Walks the text once with a cursor, picks a branch by the character under it, and appends either
 * a styled span or literal characters to a single builder. Every branch moves the cursor forward,
 * so the loop always ends. Closers are found with plain indexOf from the content start, so spans
 * never nest and the first closer wins.
 */
package ai.galdator.app

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle

// Minimal inline renderer for raw markdown text. It styles bold (`**text**`), italic
// (`*text*`), inline code (`` `text` ``) and links (`[label](target)`, label only, underlined),
// shows images (`![alt](src)`) as their alt text, and leaves every other character literal.
// An unclosed bold, italic, code or image opener leaves the rest of the text literal.
object MarkdownInline {

    fun annotate(text: String): AnnotatedString {
        val builder = AnnotatedString.Builder()
        var i = 0
        val length = text.length

        // Returns -1 when value does not occur at or after index, and every caller treats a
        // negative result as not closed.
        fun untilIndex(value: String, index: Int) = text.indexOf(value, index)

        while (i < length) {
            when (val char = text[i]) {
                '`' -> {
                    val next = i + 1
                    // The search starts at next, so an empty pair "``" gives an empty monospace
                    // span and moves the cursor past both backticks.
                    untilIndex("`", next).let { closing ->
                        if (closing >= 0) {
                            val style = SpanStyle(fontFamily = FontFamily.Monospace)
                            builder.withStyle(style) { append(text, next, closing) }
                            i = closing + 1
                        } else {
                            builder.append(text, i, length)
                            i = length
                        }
                    }
                }

                '*' -> {
                    // Double star is tested first, so "**" is never read as two italic openers:
                    // "**a**" gives bold "a" and moves i to 5.
                    if (text.startsWith("**", i)) {
                        val contentStart = i + 2
                        val closing = untilIndex("**", contentStart)
                        if (closing >= 0) {
                            val style = SpanStyle(fontWeight = FontWeight.Bold)
                            builder.withStyle(style) { append(text, contentStart, closing) }
                            i = closing + 2
                        } else {
                            builder.append(text, i, length)
                            i = length
                        }
                    } else {
                        val contentStart = i + 1
                        // A star followed by a space, or one at the very end, stays a literal
                        // star, so "a * b" is left unchanged.
                        if (contentStart < length && text[contentStart] != ' ') {
                            val closing = untilIndex("*", contentStart)
                            if (closing >= 0) {
                                val style = SpanStyle(fontStyle = FontStyle.Italic)
                                builder.withStyle(style) { append(text, contentStart, closing) }
                                i = closing + 1
                            } else {
                                builder.append(text, i, length)
                                i = length
                            }
                        } else {
                            builder.append(text, i, contentStart)
                            i = contentStart
                        }
                    }
                }

                '[' -> {
                    val textStart = i + 1
                    val textEnd = untilIndex("]", textStart).takeIf { it >= 0 }
                    // A link needs "]" right before "(" and a ")" somewhere after it: for
                    // "[x](y)", textEnd is 2, linkEnd is 5 and i moves to 6.
                    val linkEnd = textEnd
                        ?.let { end -> text.getOrNull(end + 1)?.takeIf { it == '(' }?.let { untilIndex(")", end + 2) } }
                        ?.takeIf { it >= 0 }
                    if (textEnd != null && linkEnd != null) {
                        val openStyle = SpanStyle(textDecoration = TextDecoration.Underline)
                        builder.withStyle(openStyle) { append(text, textStart, textEnd) }
                        i = linkEnd + 1
                    } else {
                        // An unmatched bracket emits only itself, and scanning resumes right after
                        // it, so styles later in the text still apply.
                        builder.append(char)
                        i = textStart
                    }
                }

                '!' -> {
                    // A "!" not followed by "[" is plain text; an image uses the same matching as
                    // a link but emits its alt text without a style.
                    if (text.startsWith("![", i)) {
                        val textStart = i + 2
                        val textEnd = untilIndex("]", textStart).takeIf { it >= 0 }
                        val linkEnd = textEnd
                            ?.let { end -> text.getOrNull(end + 1)?.takeIf { it == '(' }?.let { untilIndex(")", end + 2) } }
                            ?.takeIf { it >= 0 }
                        if (textEnd != null && linkEnd != null) {
                            builder.append(text, textStart, textEnd)
                            i = linkEnd + 1
                        } else {
                            builder.append(text, i, length)
                            i = length
                        }
                    } else {
                        builder.append(char)
                        i++
                    }
                }

                else -> {
                    builder.append(char)
                    i++
                }
            }
        }

        return builder.toAnnotatedString()
    }
}
