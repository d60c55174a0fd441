/*
 * Draws one row of the chat transcript, chosen by its index in the message list. The class holds
 * screen-wide values and shared MutableState holders, and invoke passes them on to the retry,
 * image-viewing and reply-drawing code so that code can write back into the screen's state. A row
 * is built from top to bottom: an optional divider, then a body picked from the message (a
 * developer-only tool call, a user bubble, a system note or an assistant reply), then a developer
 * debug card after the last message and a search offer card for that message. Assistant replies
 * keep stall state for each message and animate between their streaming and committed views.
 */
package ai.galdator.app

import ai.galdator.chat.Arrival
import ai.galdator.chat.SendPrep
import ai.galdator.chat.TranscriptItemsPolicy
import ai.galdator.confidential.TrustSendPolicy
import android.os.SystemClock
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Row content for the indexed items of the chat transcript. */
class ChatScreenItemContent(
    private val items: List<ChatMessage>,
    private val freshStarts: Set<Int>,
    private val developerMode: Boolean,
    private val lastUserIndex: Int,
    private val state: ChatUiState,
    private val hasProvider: Boolean,
    private val arrival: Arrival?,
    private val sendPolicy: TrustSendPolicy,
    private val hasKey: Boolean,
    private val vm: ChatViewModel,
    private val reverifyGate: ReverifyGate,
    private val onCopy: (String) -> Unit,
    private val onCopyImage: (ChatImage) -> Unit,
    private val onSaveImage: (ChatImage) -> Unit,
    private val onShareImage: (ChatImage) -> Unit,
    private val hapticsEnabled: Boolean,
    private val gatedThinkHarder: MutableState<Boolean>,
    private val gatedRetry: MutableState<Boolean>,
    private val gate: MutableState<SendPrep?>,
    private val viewing: MutableState<Pair<List<ChatImage>, Int>?>,
    private val chipClockMs: MutableState<Long>,
    private val webSearchState: WebSearchChipState,
) {
    /**
     * The index must lie within items, because the message is read with items[index].
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val m = items[index]
        // An index found in freshStarts gets the centered divider above its body, whatever the
        // message's role.
        val fresh = index in freshStarts
        if (fresh) Text(
            "— starts fresh —", Modifier.fillMaxWidth().padding(vertical = 6.dp),
            color = GaldatorColors.secondaryLabel, style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
        // user turn, generating-reply chip or the committed assistant reply
        if (m.toolCall != null && !developerMode) {
            // tool-call rows are shown in developer mode only
        } else if (m.toolCall != null) {
            // The heading and the tool line share one Panel column, so both sit on the same
            // rounded card.
            Panel {
                Text(
                    "◆ Tool call", Modifier.testTag("chat.toolCall").padding(start = 12.dp, top = 10.dp), style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
                // The tool named on the row and its output, drawn by the tool-call line.
                with(ToolCallLine(m)) { Panel() }
            }
        } else if (m.role == "user") {
            // Only the row at lastUserIndex gets the "chat.lastQuestion" tag, and the 20 dp bottom
            // padding keeps it apart from the reply below.
            Box(
                Modifier.then(
                    if (index == lastUserIndex) Modifier.testTag("chat.lastQuestion") else Modifier,
                ).padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 20.dp),
            ) {
                UserBubble(
                    text = m.text,
                    onRetry = if (index == lastUserIndex && (state.lastError != null || state.error != null) && !state.isStreaming) {
                        // A retry is offered only on the last user message, when either error is
                        // set and nothing is streaming. For example, error set and isStreaming
                        // false gives an action, while isStreaming true gives null. The six inputs
                        // are the remember keys, so the action is rebuilt only when one of them
                        // changes. The three MutableState holders are not keys, so the action
                        // keeps the holders it was first built with.
                        remember(hasProvider, arrival, sendPolicy, hasKey, vm, reverifyGate) {
                            AttemptRetryAction(
                                hasProvider,
                                arrival,
                                sendPolicy,
                                hasKey,
                                vm,
                                reverifyGate,
                                gatedThinkHarder,
                                gatedRetry,
                                gate
                            )
                        }
                    } else null,
                    onCopy = onCopy, images = m.images, onOpenImage = remember(m) { ViewImageAction(m, viewing) },
                    imageActions = ImageActions(onCopyImage, onSaveImage, onShareImage, hapticsEnabled),
                )
            }
        } else if (m.role == "system") {
            // System messages get plain small text, with no bubble, copy or image actions.
            Text(m.text, color = GaldatorColors.secondaryLabel, style = MaterialTheme.typography.bodySmall)
        } else {
            // stall chip state and the time of the last streamed frame, both reset per message id
            val tracker = remember(m.id) { mutableStateOf(StallChip()) }
            // Uptime is read when the message id first appears, so a new reply starts its frame
            // clock at the moment it is first composed.
            val lastFrameAt = remember(m.id) { mutableLongStateOf(SystemClock.uptimeMillis()) }
            // SideEffect runs after every successful composition while streaming, so the trace
            // fires once for each recomposition of this row.
            if (m.streaming) SideEffect { StreamShownTrace(m)() }
            // runs again at each content change of the streaming reply
            if (m.streaming) LaunchedEffect(m.id, m.text) {
                // Because the effect is keyed on the text, each new chunk cancels the previous run
                // and starts this one again with the same holders.
                recordStreamText(lastFrameAt, tracker)
            }
            // follows tool execution while the reply streams
            if (m.streaming) LaunchedEffect(m.id, state.isExecutingTools) {
                // Toggling isExecutingTools restarts this run. Once the message stops streaming,
                // the effect leaves composition and is cancelled.
                tickStall(state, tracker, lastFrameAt)
            }
            // Reading tracker.value here subscribes the row to stall changes, so the
            // AnimatedContent below recomposes when visibility flips.
            val stallVisible = tracker.value.visible
            val chip: @Composable () -> Unit = { ChatScreenChip(state, chipClockMs) }
            // contentKey is only the streaming flag, so new text on a streaming reply updates in
            // place, and the transition runs only when the reply flips from streaming to
            // committed.
            AnimatedContent(
                targetState = m,
                transitionSpec = remember(state) { ContentTransitionFor(state) },
                contentAlignment = Alignment.TopStart, label = "reply-swap",
                contentKey = { it.streaming },
            ) {
                // The lambda's message is passed rather than m, so the outgoing view keeps drawing
                // its own message during the swap.
                AssistantMessageAnimatedContent(
                    scope = this,
                    state = state,
                    stalled = stallVisible,
                    index = index,
                    vm = vm,
                    hasProvider = hasProvider,
                    arrival = arrival,
                    sendPolicy = sendPolicy,
                    hasKey = hasKey,
                    reverifyGate = reverifyGate,
                    chip = chip,
                    onCopy = onCopy,
                    chipClockMs = chipClockMs,
                    gatedThinkHarder = gatedThinkHarder,
                    gatedRetry = gatedRetry,
                    gate = gate,
                    message = it,
                )
            }
        }
        // developer mode: debug info of the last request, after the last message
        if (developerMode && index == state.messages.lastIndex && !m.streaming && state.lastError == null) {
            // The index is compared with state.messages.lastIndex rather than with items, and the
            // card is skipped while streaming or after an error.
            AppearFade(state.lastRequestDebugInfo, "chat.debugCard") {
                RequestDebugContent(it, onCopy)
            }
        }
        // offer card under the message it belongs to, while the offer exists and the policy allows it
        AppearFade(
            state.offers[m.id]?.takeIf { TranscriptItemsPolicy.showsOffer(webSearchState.searchConfigured, true) },
            "chat.offer",
        ) {
            // The offer for this message id is kept only when showsOffer allows it for the
            // configured search; otherwise null goes to AppearFade.
            ChatSearchOffer(vm)(it)
        }
    }
}

/** The card a developer-mode tool-call row is drawn on. */
@Composable
private fun Panel(content: @Composable ColumnScope.() -> Unit) {
    // The padding comes before clip and background, so the 20 dp gap stays outside the rounded
    // card, and clipping before background rounds the fill.
    Column(
        Modifier.fillMaxWidth().padding(bottom = 20.dp).clip(RoundedCornerShape(14.dp))
            .background(GaldatorColors.secondaryBackground),
        content = content,
    )
}
