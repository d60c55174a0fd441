/*
 * Shows a card that offers to turn on web search: it links to the Brave signup page, takes an API
 * key only from the clipboard, and hands it to a remembered KeyOfferRun built from the injected
 * check function. The card then renders that object's key, checking, accepted and result fields as
 * a masked key and a one-line status. Reading the clipboard is launched in the composition's
 * coroutine scope, so the paste click never waits on it. maskedKey shortens any key for display so
 * the full key is never drawn.
 */
package ai.galdator.app

import ai.galdator.inference.BraveWebSearchTool
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Brave Search API signup page, opened from the web-search enablement card.
 */
const val BRAVE_SIGNUP_URL = "https://brave.com/search/api/"

/**
 * The offer card. A pasted key is checked with Brave; once it is accepted, [onKeyAccepted] is
 * called with it. [check] is injectable and defaults to [BraveWebSearchTool.checkKey].
 */
@Composable
fun WebSearchOffer(
    query: String,
    onDismiss: () -> Unit = {},
    onKeyAccepted: (String) -> Unit = {},
    check: suspend (String) -> BraveWebSearchTool.KeyCheckResult = { BraveWebSearchTool.checkKey(it) },
    modifier: Modifier = Modifier,
) {
    // Holds the newest onKeyAccepted. The lambda captured once on the next line therefore calls
    // whatever callback the latest recomposition passed, not the one from first composition.
    val latestOnKeyAccepted by rememberUpdatedState(onKeyAccepted)
    // Created once while the card stays in composition, so a different check passed on a later
    // recomposition is not picked up. Only onKeyAccepted is kept current, through the state above.
    val coordinator = remember { KeyOfferRun(verify = check, onAccepted = { latestOnKeyAccepted(it) }) }
    // Tied to this composition, so a paste job still running is cancelled when the card leaves the
    // screen.
    val scope = rememberCoroutineScope()
    val handler = LocalUriHandler.current
    val clipboard = LocalClipboard.current

    Card(modifier = modifier.fillMaxWidth().testTag("chat.webOffer")) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "TO ANSWER THIS",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The weighted spacer takes all spare width, pushing the dismiss button to the
                // right edge of the header row.
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onDismiss, modifier = Modifier.testTag("chat.webOffer.dismiss")) {
                    Text("dismiss")
                }
            }
            Text("turn on web search", style = MaterialTheme.typography.titleMedium)
            Text(
                "the model searches when it needs to (e.g. “$query”). needs a brave account with a card on file. you get $5 of free credit per month (about 1,000 searches); extra queries bill your card. setup takes a few minutes on their site.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Get a key: opens the Brave signup page
            Button(
                onClick = { handler.openUri(BRAVE_SIGNUP_URL) },
                modifier = Modifier.fillMaxWidth().testTag("chat.webOffer.getKey"),
            ) {
                Text("get a key from brave")
            }
            // Paste key: masked display, filled from the clipboard
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // An empty key shows the dimmed "paste key" prompt. Any other key goes through
                // maskedKey, so the card never prints it whole.
                Text(
                    if (coordinator.key.isEmpty()) "paste key" else maskedKey(coordinator.key),
                    style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                    color = if (coordinator.key.isEmpty()) {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    },
                )
                TextButton(
                    onClick = {
                        scope.launch {
                            // Each safe call ends the coroutine without checking anything when
                            // there is no clip, the clip has no items, or its first item has no
                            // text. Only the first item is used, with surrounding whitespace
                            // trimmed.
                            val pasted = clipboard.getClipEntry()
                                ?.clipData
                                ?.takeIf { it.itemCount > 0 }
                                ?.getItemAt(0)
                                ?.text
                                ?.toString()
                                ?.trim()
                                ?: return@launch
                            // Hands the trimmed text to the coordinator. The coordinator owns the
                            // key, the checking flag and the result that the rows below read.
                            coordinator.check(pasted)
                        }
                    },
                    modifier = Modifier.testTag("chat.webOffer.paste"),
                ) {
                    Text("paste from clipboard")
                }
            }
            // Status line
            when {
                // Branch order sets priority: acceptance wins over an in-flight check, which wins
                // over a failed result. A VALID result that is not marked accepted shows no status
                // line at all.
                coordinator.accepted -> Text(
                    "✓ brave accepted this key — asking again now",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                )
                // Shown while a check is running, with a small spinner in place of any earlier
                // failure message.
                coordinator.checking -> Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(12.dp), strokeWidth = 2.dp)
                    Text(
                        "checking with brave…",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // A null result makes the let return null, so the comparison with true is false
                // and nothing is shown before the first check.
                coordinator.result?.let { it.kind != BraveWebSearchTool.KeyCheck.VALID } == true -> {
                    // Cannot throw, because the branch condition just above only passes when
                    // result is non-null.
                    val r = coordinator.result!!
                    Text(
                        KeyCheckCopy.message(r),
                        style = MaterialTheme.typography.bodySmall,
                        // A definitive rejection reads as an error
                        color = if (r.kind == BraveWebSearchTool.KeyCheck.REJECTED) {
                            MaterialTheme.colorScheme.error
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                    )
                }
            }
            Text(
                "privacy: brave sees only the search terms, never your conversation.",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Keys longer than eight characters keep the first and last four around an ellipsis, for example
 * "abcdefghij" becomes "abcd…ghij". A key of eight or fewer characters shows only four dots, so
 * short keys reveal nothing.
 */
fun maskedKey(key: String): String =
    if (key.length > 8) "${key.take(4)}…${key.takeLast(4)}" else "••••"
