/*
 * Shows the sources as a grouped page under a close button, with one row per source that falls
 * back to the domain when the title is blank and opens the source's url through the platform URI
 * handler.
 */
package ai.galdator.app

import ai.galdator.inference.GroundingSource
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * The web sources a grounded reply was built on, as a sheet: one row per source with its title,
 * site and snippet; a row opens its page.
 */
@Composable
fun GroundingSourcesView(sources: List<GroundingSource>, onClose: () -> Unit) {
    // A composition local can only be read while composing, so the handler is taken here and
    // captured by each row's click lambda.
    val uriHandler = LocalUriHandler.current
    GroupedPage(
        titleBar = {
            NavBar(
                title = if (sources.size == 1) "1 source" else "${sources.size} sources",
                leading = { CircleButton(icon = Icons.Filled.Close, desc = "close", onClick = onClose) },
            )
        },
        topInset = LABEL_FIRST_INSET,
    ) {
        InsetGroup(inset = 52.dp) {
            sources.forEachIndexed { i, source ->
                InsetRow(
                    title = source.title.ifBlank { source.domain },
                    subtitle = listOf(source.domain, source.displaySnippet).filter { it.isNotBlank() }.joinToString(" · "),
                    modifier = Modifier.testTag("sources.row.$i"),
                    onClick = { runCatching { uriHandler.openUri(source.url) } },
                    leading = { ArrowUpRightGlyph() },
                    titleMaxLines = 2,
                    showDivider = i < sources.lastIndex,
                )
            }
        }
        GroupFooter("the pages web search handed the model for this answer. each opens in your browser.")
    }
}
