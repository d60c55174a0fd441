package ai.galdator.app

import ai.galdator.inference.GroundingSource
import ai.galdator.inference.ThinkingContentParser
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setCustomActions
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.ranges.coerceAtLeast

private const val NO_LONG_PRESS_MS = 3_600_000L

/** Render a thinking duration: seconds under a minute, otherwise `Nm Ss` (dropping the seconds
 *  part when zero). */
fun formattedDuration(seconds: Double): String {
    // Fractions are truncated, not rounded: 125.9 gives "2m 5s", 120.0 gives "2m" and 59.9 gives
    // "59s".
    val total = seconds.toInt()
    val m = total / 60
    val s = total % 60
    return when {
        m > 0 -> if (s > 0) "${m}m ${s}s" else "${m}m"
        else -> "${s}s"
    }
}

/** The collapsed thinking header for an assistant message.
 *  - While the model is mid-thought (a `<think>` block is still open) it reads the Thinking
 *    activity label.
 *  - Once the thought has closed it reads "thought for X", where X is [thoughtMs]. */
fun thinkingHeader(isThinking: Boolean, elapsedMs: Long?, thoughtMs: Long?): String {
    if (isThinking) return activityLabel(ActivityState.Thinking, elapsedMs?.let { it / 1000.0 })
    // Despite the name, this holds seconds. A null thoughtMs counts as zero, so it reads "thought
    // for 0s". For example, 95_400 ms becomes 95.4 s, which reads "thought for 1m 35s".
    val mins = (thoughtMs ?: 0L) / 1000.0
    return "thought for ${formattedDuration(mins)}"
}

@Composable
fun AssistantMessageView(
    messageId: String,
    content: String,
    generatingTimeMs: Long?,
    isLLMRunning: Boolean,
    streaming: Boolean,
    sources: List<GroundingSource>,
    /** Stands in for the reply body while the placeholder is shown. */
    placeholder: (@Composable () -> Unit)? = null,
    /** Rendered below the reply body while streaming, when [showTrailing] is set and the
     *  placeholder isn't shown. Null skips it. */
    trailing: (@Composable () -> Unit)? = null,
    /** Whether [trailing] is shown. */
    showTrailing: Boolean = false,
    /** Reply menu's Copy (long-press); null disables the menu. */
    onCopy: ((String) -> Unit)? = null,
    /** Reply menu's Think Harder; null = no item. */
    onThinkHarder: (() -> Unit)? = null,
    /** Whether Think Harder is currently offered. */
    thinkHarderOffered: () -> Boolean = { true },
    /** Elapsed ms for the live Thinking header while `<think>` is open. */
    thinkingElapsedMs: Long? = null,
    /** Run the paced reveal while streaming; off renders the full answer at once. */
    reveal: Boolean = true,
    /** Whether the reply is generated on-device; picks the reveal's origin. */
    onDevice: Boolean = false,
) {
    val parts = remember(messageId, content) { ThinkingContentParser.parse(content) }
    val thinking = parts.thinking
    // The whole content is the answer only when the parser found no thinking. Thinking with no
    // answer yet leaves this null.
    val answer = parts.answer ?: if (thinking == null) content else null
    // The block counts as open until the raw content contains the closing tag.
    val thinkingOpen = thinking != null && !content.contains("</think>")

    // Paces the reveal of [answer] across streamed arrivals: each arrival is fed in, then the
    // shown prefix advances frame by frame until it catches up and its fade has ended.
    val feed = remember(messageId) { StreamRevealFeed() }
    val revealed = remember(messageId) { mutableStateOf(StreamReveal.Shown(0)) }
    if (reveal && streaming && answer != null) {
        // Keyed on answer, so each new arrival cancels the running loop and starts a fresh one.
        // feed and revealed are keyed only on messageId, so they persist across restarts.
        LaunchedEffect(messageId, answer) {
            feed.arrive(answer, if (onDevice) StreamReveal.Origin.ON_DEVICE else StreamReveal.Origin.CLOUD,
                SystemClock.uptimeMillis())
            // One frame is taken before the loop so a new arrival shows without waiting first.
            withFrameMillis { revealed.value = feed.frame(SystemClock.uptimeMillis()) }
            // Keeps going until the prefix reaches the full answer and no fade is still running.
            while (revealed.value.length < answer.length || revealed.value.fadeFrom != null) {
                val anchor = SystemClock.uptimeMillis()
                // Sleeps only when the feed asks for a positive wait; otherwise it goes straight
                // to the next frame.
                feed.waitMs(anchor).takeIf { it > 0 }?.let { delay(it) }
                withFrameMillis { revealed.value = feed.frame(SystemClock.uptimeMillis()) }
            }
        }
    }
    // While revealing, the body shows only the revealed prefix; otherwise the full answer.
    val displayed = if (reveal && streaming && answer != null) answer.take(revealed.value.length) else answer
    val fade = revealed.value.fadeFrom?.let { from ->
        revealed.value.fadeStartedAtMs?.let {
            // Fade length is the trimmed shown text minus fadeFrom, floored at zero. For example,
            // a trimmed length of 40 with fadeFrom 32 fades 8 characters.
            RevealFade(((displayed ?: "").trimEnd().length - from).coerceAtLeast(0), it)
        }
    }

    // The thinking block starts collapsed unless it was expanded before or the model is still
    // running, and collapses once the run ends. Expansion is remembered per message in DisclosureState.
    val collapsed = remember(messageId) { mutableStateOf(!DisclosureState.isExpanded(messageId) && !isLLMRunning) }
    // Only the end of a run collapses the block, and only if DisclosureState does not record it as
    // expanded. Starting a run never expands it.
    LaunchedEffect(isLLMRunning) { if (!isLLMRunning && !DisclosureState.isExpanded(messageId)) collapsed.value = true }

    // Long-press menu on the reply with Copy and, when offered, Think Harder.
    val menuOpen = remember(messageId) { mutableStateOf(false) }
    val menuThinkHarder = remember(messageId) { mutableStateOf(false) }
    // The gesture is keyed on whether Think Harder exists, so it restarts when that item appears
    // or disappears.
    val longPress = if (onCopy != null && !streaming) Modifier.pointerInput(messageId, onThinkHarder != null) {
        // Whether Think Harder is offered is read at press time and frozen into menuThinkHarder
        // for the menu.
        detectTapGestures(onLongPress = {
            menuThinkHarder.value = onThinkHarder != null && thinkHarderOffered()
            menuOpen.value = true
        })
    }.semantics(mergeDescendants = false) {
        setCustomActions(listOfNotNull(
            onThinkHarder?.takeIf { thinkHarderOffered() }?.let {
                CustomAccessibilityAction("think harder") {
                    // Checks the offer again when the action runs, since it may have lapsed after
                    // the semantics were built. Returning false reports that the action did
                    // nothing.
                    if (thinkHarderOffered()) {
                        it()
                        true
                    } else false
                }
            },
            CustomAccessibilityAction("copy") { copyAnswer(onCopy, answer, content) }))
    } else Modifier

    // With sources below, the body gets 2dp bottom padding and the sources card is shown.
    val top = sources.isEmpty()
    Box(contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier.fillMaxWidth().then(longPress),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The <think> block: tapping toggles it; the body sits beside a 2dp vertical rule.
            if (thinking != null) {
                Column(modifier = Modifier.clickable { toggleCollapsed(messageId, collapsed) }, verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Chevron(!collapsed.value, GaldatorColors.secondaryLabel)
                        Text(
                            thinkingHeader(thinkingOpen, thinkingElapsedMs, generatingTimeMs),
                            style = MaterialTheme.typography.bodyLarge.copy(fontStyle = FontStyle.Italic),
                            color = GaldatorColors.secondaryLabel,
                        )
                    }
                    if (!collapsed.value && thinking.isNotBlank()) {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top, modifier = Modifier.padding(start = 5.dp)) {
                            Box(Modifier.width(2.dp).fillMaxHeight().padding(vertical = 1.dp).clip(CircleShape).background(GaldatorColors.fill))
                            CompositionLocalProvider(LocalContentColor provides GaldatorColors.secondaryLabel) {
                                MarkdownBody(thinking, streaming)
                            }
                        }
                    }
                }
            }
            // The placeholder can show even when there is no answer text yet.
            val packets = ReplyPlaceholder.shown(streaming, placeholder != null, thinking, displayed)
            if (displayed != null) {
                if (packets) placeholder?.invoke()
                else if (ReplyPlaceholder.bodyShown(streaming, thinking, displayed)) {
                    // Passes true exactly when the long-press menu is not attached.
                    ReplySelection(!(onCopy != null && !streaming)) {
                        Box(modifier = Modifier.padding(bottom = if (!top) 2.dp else 0.dp)) { MarkdownBody(displayed, streaming, fade) }
                    }
                }
            } else if (packets) {
                placeholder?.invoke()
            }
            // The trailing shows only once the placeholder is gone.
            if (streaming && showTrailing && trailing != null && !packets) Box(modifier = Modifier.padding(top = 8.dp), contentAlignment = Alignment.TopStart) { trailing() }
            // Sources appear only after streaming ends; null is passed while it runs.
            AppearFade(if (!top && !streaming) sources else null, "chat.sourcesFade",
                content = { RelatedSourcesCard(it) }, scaleFrom = 0.92f)
        }
        // Uses the same condition as longPress, so the menu exists only where the gesture can open
        // it.
        if (onCopy != null && !streaming) ReplyContextMenu(
            menuOpen.value, { menuOpen.value = false },
            onThinkHarder?.takeIf { menuThinkHarder.value },
            { copyAnswer(onCopy, answer, content) })
    }
}
