package ai.galdator.app

import ai.galdator.inference.GroundingSource
import ai.galdator.inference.ThinkingContentParser
import android.graphics.BitmapFactory
import android.os.SystemClock
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.delay

// Composable content lambdas used by the message views (sources chip, retry button,
// and the labels and glyphs of the message context menus).

internal val sourcesChipContent =
    @Composable { s: List<GroundingSource> -> SourcesChip(s) }

// Retry affordance: a 16dp circular button with a refresh glyph that invokes the given callback.
internal val retryGoAroundVisual = @Composable { onRetry: () -> Unit ->
    Box(
        Modifier
            .offset(x = (-10).dp, y = 8.dp)
            .size(16.dp)
            .clip(CircleShape)
            .background(GaldatorColors.secondaryBackground)
            .border(1.dp, GaldatorColors.secondaryLabel.copy(0.4f), CircleShape)
            .clickable(onClick = onRetry)
            .semantics { contentDescription = "retry" }
            .testTag("chat.retry"),
        contentAlignment = Alignment.Center
    ) { RefreshGlyph(GaldatorColors.secondaryLabel, 8.dp) }
}

// "copy" menu label.
internal val copyTextContent =
    @Composable { Text("copy", color = GaldatorColors.label, style = MaterialTheme.typography.bodyLarge) }

// Copy glyph shown next to the "copy" label.
internal val copyIconContent =
    @Composable { CopyGlyph(GaldatorColors.label) }

// "think harder" context-menu label.
internal val thinkHarderTextContent =
    @Composable { Text("think harder", color = GaldatorColors.label, style = MaterialTheme.typography.bodyLarge) }

// Brain glyph shown next to the "think harder" label.
internal val thinkHarderGlyphContent =
    @Composable { BrainGlyph(GaldatorColors.label) }

// "copy" context-menu label.
internal val copyTextMenuContent =
    @Composable { Text("copy", color = GaldatorColors.label, style = MaterialTheme.typography.bodyLarge) }

// Copy glyph shown next to the "copy" context-menu label.
internal val copyGlyphMenuContent =
    @Composable { CopyGlyph(GaldatorColors.label) }

// "model info" context-menu label.
internal val modelInfoTextContent =
    @Composable { Text("model info", color = GaldatorColors.label, style = MaterialTheme.typography.bodyLarge) }

// Info glyph shown next to the "model info" label.
internal val modelInfoGlyphContent =
    @Composable { FilledCircleGlyph("i", GaldatorColors.label, 18.dp) }

/**
 * "copy model id" context-menu label, styled like the other menu labels. Because it is a top-level
 * value, every menu gets the same lambda instance instead of a new one on each composition.
 */
internal val copyModelIdTextContent =
    @Composable { Text("copy model id", color = GaldatorColors.label, style = MaterialTheme.typography.bodyLarge) }

// Copy glyph shown next to the "copy model id" label.
internal val copyModelIdGlyphContent =
    @Composable { CopyGlyph(GaldatorColors.label) }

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
        customActions = (listOfNotNull(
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

private fun readShown(state: MutableState<StreamReveal.Shown>): StreamReveal.Shown = state.value

private fun readExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun writeExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Passes s to the handler, or the fallback when s is null.
private fun invokeWithFallback(function: (String) -> Unit, s: String?, fallback: String) {
    // Only null takes the fallback; an empty string is passed through unchanged.
    function(s ?: fallback)
}

// Same, but reports the event as handled by returning true.
private fun invokeWithFallbackTrue(function: (String) -> Unit, s: String?, fallback: String): Boolean {
    function(s ?: fallback)
    return true
}

private fun toggle(explicitId: String, expandedState: MutableState<Boolean>) {
    val next = !expandedState.value
    expandedState.value = next
    DisclosureState.setExpanded(explicitId, !expandedState.value)
}

/**
 * Wraps content in a [SelectionContainer] so its text can be selected.
 *
 * When [longPressSelects] is false, the long-press timeout is raised to one hour so a long press
 * does not start a selection.
 */
@Composable
private fun ReplySelection(longPressSelects: Boolean, content: @Composable () -> Unit) {
    val base = LocalViewConfiguration.current
    // Keyed on base and the flag so the wrapper is rebuilt only when one of them changes. A new
    // object on every recomposition would give the provided local a new value each time.
    val vc = remember(base, longPressSelects) {
        // Delegation keeps every other ViewConfiguration value from base; only the long-press
        // timeout differs.
        if (longPressSelects) base else object : ViewConfiguration by base {
            override val longPressTimeoutMillis: Long = 3_600_000L
        }
    }
    CompositionLocalProvider(LocalViewConfiguration provides vc) {
        SelectionContainer { content() }
    }
}

private fun readFlagA(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagA(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun readFlagB(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagB(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

@Composable
private fun Chevron(down: Boolean, color: Color) {
    Canvas(Modifier.size(12.dp)) {
        val w = size.width
        val h = size.height
        // The stroke width is set in dp so it scales with screen density. At density 2 it is 3.6px
        // on a 24px canvas.
        val sw = 1.8f.dp.toPx()
        if (down) {
            // The two strokes meet at (0.5w, 0.68h), so the tip points down. At w = h = 24px that
            // point is (12, 16.32).
            drawLine(color, Offset(w * 0.20f, h * 0.38f), Offset(w * 0.50f, h * 0.68f), sw, cap = StrokeCap.Round)
            drawLine(color, Offset(w * 0.50f, h * 0.68f), Offset(w * 0.80f, h * 0.38f), sw, cap = StrokeCap.Round)
        } else {
            // The two strokes meet at (0.68w, 0.5h), so the tip points right.
            drawLine(color, Offset(w * 0.38f, h * 0.20f), Offset(w * 0.68f, h * 0.50f), sw, cap = StrokeCap.Round)
            drawLine(color, Offset(w * 0.68f, h * 0.50f), Offset(w * 0.38f, h * 0.80f), sw, cap = StrokeCap.Round)
        }
    }
}

@Composable
fun UserBubble(text: String, modifier: Modifier = Modifier, onRetry: (() -> Unit)? = null, onCopy: ((String) -> Unit)? = null,
               images: List<ChatImage> = emptyList(), onOpenImage: (Int) -> Unit = {}, imageActions: ImageActions = ImageActions()) {
  var showCopy by remember { mutableStateOf(false) }
  // The 8dp bottom space is added only when a retry action exists. The 48dp start inset keeps user
  // bubbles off the left edge.
  Column(modifier.fillMaxWidth()
      .padding(start = 48.dp, bottom = if (onRetry != null) 8.dp else 0.dp),
    horizontalAlignment = Alignment.End) {
    if (images.isNotEmpty()) {
      // With no text below the thumbnails, the gap under them drops to zero.
      ImageThumbRow(images, onOpenImage, Modifier.padding(bottom = if (text.isEmpty()) 0.dp else 6.dp), imageActions)
    }
    // With empty text, neither the bubble, the copy menu nor the retry button is shown; only the
    // images remain.
    if (text.isNotEmpty()) Box {
      // Long-press opens the copy menu; a plain tap does nothing.
      Text(text,
        Modifier
          .clip(RoundedCornerShape(24.dp))
          .background(GaldatorColors.secondaryBackground)
          .combinedClickable(onClick = { }, onLongClick = { onCopy?.let { showCopy = true } })
          .padding(horizontal = 16.dp, vertical = 12.dp),
        color = GaldatorColors.label, style = MaterialTheme.typography.bodyLarge)
      // The menu can only open when onCopy is non-null, because the long-press leaves showCopy
      // false otherwise. Dismissing resets it.
      CopyContextMenu(showCopy, { showCopy = false }) { onCopy?.invoke(text) }
      AppearFade(onRetry, "chat.retryFade", Modifier.align(Alignment.BottomEnd)) {
        // The click handler here is the `it` that AppearFade passes to this block.
        Surface(onClick = it, shape = CircleShape, color = GaldatorColors.systemGray4,
          contentColor = GaldatorColors.systemRed,
          border = BorderStroke(0.5.dp, GaldatorColors.systemRed), modifier = Modifier.padding(horizontal = 1.dp))
        { Icon(Icons.Default.Refresh, null, Modifier.padding(1.dp).size(14.dp)) }
      }
    }
  }
}

/**
 * The image grid: one tile per image, tap to open, and — when actions are
 * available — long-press for the image's context menu. The grid owns which
 * menu is open because more than one tile is on screen.
 */
@Composable
fun ImageThumbRow(
    images: List<ChatImage>,
    onOpen: (Int) -> Unit,
    modifier: Modifier = Modifier,
    actions: ImageActions = ImageActions(),
) {
    /** Index into [images] whose menu is open — at most one at a time. */
    var menuFor: Int? by remember { mutableStateOf(null) }
    // The tile size depends only on the image count, so every tile in the grid has the same width
    // and height, in dp.
    val (w, h) = ImageGrid.tileSize(images.size)
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.End) {
        // Row and tile layout comes from ImageGrid; this loop only renders what it returns.
        for (rowTiles in ImageGrid.rows(images.size)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (tile in rowTiles) {
                // ImageGrid.rows must only yield indices below images.size, or this lookup throws.
                val image = images[tile.index]
                // The tile's label, read out by screen readers.
                val position = tile.label
                // Decoded once per image; null if the bytes are not a decodable image.
                val thumb = remember(image.id, image.thumbnail.size) { BitmapFactory.decodeByteArray(image.thumbnail, 0, image.thumbnail.size)?.asImageBitmap() }
                // Long-press opens the context menu, only when there are actions to offer.
                val onLongClick: (() -> Unit)? = when {
                    // menuFor holds a single index, so opening this tile's menu closes any other
                    // tile's menu. With no actions, onLongClick stays null and a long-press does
                    // nothing.
                    actions.any -> { { menuFor = tile.index } }
                    else -> null
                }
                Box(
                    Modifier
                        .size(w.dp, h.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(GaldatorColors.secondaryBackground)
                        .combinedClickable(
                            onLongClick = onLongClick,
                            hapticFeedbackEnabled = actions.haptics,
                            onClick = { onOpen(tile.index) },
                        )
                        .semantics(mergeDescendants = false) { contentDescription = position }
                        // Tag for UI tests.
                        .testTag("chat.image"),
                    contentAlignment = Alignment.Center,
                ) {
                    // Only the tile whose index is in menuFor shows its menu.
                    val menuHere = menuFor == tile.index
                    // Remembered once per tile, so ImageContextMenu gets the same lambda on every
                    // recomposition. It clears menuFor outright, which closes whichever menu is
                    // open.
                    val dismiss = remember { { menuFor = null } }
                    // Every tile composes the menu; only the tile whose index equals menuFor
                    // passes true.
                    ImageContextMenu(menuHere, dismiss, image, actions)
                    // If decoding failed, the tile shows only its secondary background, with no
                    // image.
                    if (thumb != null) Image(thumb, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    // Optional text over the thumbnail, on a dark scrim.
                    tile.overlay?.let { sun ->
                        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)), contentAlignment = Alignment.Center) {
                            Text(sun, color = Color.White, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold, fontSize = 17.sp))
                        }
                    }
                }
            }
        }
        }
    }
}

/**
 * Long-press menu of a text bubble with a single copy item.
 * The menu is dismissed before the copy runs.
 */

@Composable
fun CopyContextMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    onCopy: () -> Unit,
) {
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        // Fixed menu width.
        modifier = Modifier.width(250.dp).testTag("chat.copyMenu"),
        shape = RoundedCornerShape(14.dp),
        containerColor = GaldatorColors.secondaryBackground,
    ) {
        DropdownMenuItem(
            text = { Text("Copy") },
            onClick = { onDismiss(); onCopy() },
            trailingIcon = { Icon(painterResource(R.drawable.ic_content_copy), contentDescription = null) },
            contentPadding = PaddingValues(horizontal = 16.dp),
        )
    }
}

/** Context menu of a photo in the chat. */

@Composable
fun ImageContextMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    image: ChatImage,
    actions: ImageActions,
) {
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("chat.imageMenu"),
    ) { ImageMenuItems(image, actions, onDismiss) }
}

/**
 * Items of the context menu of a photo, one per [ImageMenu] row whose action is available.
 */

@Composable
fun ImageMenuItems(image: ChatImage, actions: ImageActions, onDismiss: () -> Unit) {
    // The icon name picks the action. Any name other than "content_copy" or "download" falls
    // through to share, so a new kind of row needs its own branch here.
    ImageMenu.rows(actions).forEach { row ->
        // Rows without an action are skipped.
        val action = when (row.icon) {
            "content_copy" -> actions.copy
            "download" -> actions.save
            else -> actions.share
        } ?: return@forEach
        DropdownMenuItem(
            text = { Text(row.title) },
            onClick = { onDismiss(); action(image) },
            modifier = Modifier.testTag("chat.imageMenu.${row.title}"),
            leadingIcon = { ImageMenuIcon(row.icon) },
        )
    }
}

/** Menu row icon by its icon name. */

@Composable
private fun ImageMenuIcon(icon: String) {
    if (icon == "share") {
        Icon(Icons.Outlined.Share, contentDescription = null)
    } else {
        // Any name other than "share" or "content_copy" gets the download drawable.
        Icon(
            painter = painterResource(
                if (icon == "content_copy") R.drawable.ic_content_copy
                else R.drawable.ic_download
            ),
            contentDescription = null,
        )
    }
}

@Composable
fun ReplyContextMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    onThinkHarder: (() -> Unit)?,
    onCopy: () -> Unit
) {
    // Each item calls onDismiss before its own action, so the menu is asked to close on any
    // selection, even if the action then fails.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        modifier = Modifier.width(250.dp).testTag("chat.replyMenu"),
        shape = RoundedCornerShape(14.dp),
        containerColor = GaldatorColors.secondaryBackground 
    ) {
        // The Think Harder item exists only when a handler is passed; a null handler hides the
        // entry instead of disabling it. Copy is always shown.
        if (onThinkHarder != null) {
            DropdownMenuItem(
                text = { Text(ReplyMenu.THINK_HARDER) },
                onClick = { onDismiss(); onThinkHarder() },
                modifier = Modifier.testTag("chat.thinkHarder"),
                trailingIcon = {},
                contentPadding = PaddingValues(horizontal = 16.dp)
            )
        }
        DropdownMenuItem(
            text = { Text(ReplyMenu.COPY) },
            onClick = { onDismiss(); onCopy() },
            trailingIcon = {},
            contentPadding = PaddingValues(horizontal = 16.dp)
        )
    }
}

// ----- Top of Chat Where Chip -----

@Composable
fun ChipMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    onModelInfo: () -> Unit,
    onCopyModelID: () -> Unit
) {
    // Matches the reply menu's width, shape and colour so both menus look the same.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        modifier = Modifier.width(250.dp).testTag("chat.whereChipMenu"),
        shape = RoundedCornerShape(14.dp),
        containerColor = GaldatorColors.secondaryBackground
    ) {
        DropdownMenuItem(
            text = modelInfoTextContent,
            onClick = { onDismiss(); onModelInfo() },
            trailingIcon = modelInfoGlyphContent,
            contentPadding = PaddingValues(horizontal = 16.dp)
        )
        DropdownMenuItem(
            text = copyModelIdTextContent,
            onClick = { onDismiss(); onCopyModelID() },
            trailingIcon = copyModelIdGlyphContent,
            contentPadding = PaddingValues(horizontal = 16.dp)
        )
    }
}

/**
 * Stacks the reply, then an optional sent mark, then an optional marker, all left-aligned. A null
 * argument drops its line entirely.
 */
@Composable
fun ReplyWithMarkers(
    reply: @Composable () -> Unit,
    sentMark: Pair<String, Boolean>?,
    marker: String?,
    onRetry: (() -> Unit)?
) {
    Column(horizontalAlignment = Alignment.Start) {
        reply()
        // The pair is (label, dim). This line is never given onRetry.
        sentMark?.let { (label, dim) -> ReplyMarkerLine(markerId = label, failed = dim) }
        // Only the marker line gets onRetry, which may itself be null.
        marker?.let { ReplyMarkerLine(markerId = it, onRetry = onRetry) }
    }
}

// A muted line for a marker-only reply body, with an optional retry action.
// Markers without copy collapse to nothing.
@Composable
fun ReplyMarkerLine(markerId: String, onRetry: (() -> Unit)? = null, failed: Boolean = false) {
    // The retry action is dropped along with the text, even when onRetry is given.
    val text = ReplyMarkerCopy.text(markerId) ?: return
    Row(
        modifier = Modifier
            .padding(top = 4.dp)
            .testTag("chat.replyMarker"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight without fill lets a long marker text wrap inside the row so the retry action
        // keeps its space, while a short text stays at its natural width.
        Text(
            text = text,
            modifier = Modifier.weight(1f, fill = false),
            color = if (failed) GaldatorColors.red else GaldatorColors.secondaryLabel,
            style = MaterialTheme.typography.bodySmall,
        )
        // Retry shows whenever a callback is passed; failed only changes the text color.
        if (onRetry != null) {
            Text(
                text = "retry",
                modifier = Modifier
                    .clickable(onClick = onRetry)
                    .semantics { contentDescription = "retry" }
                    .testTag("chat.markerRetry"),
                color = GaldatorColors.tint,
                style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

/** Opens or closes the thinking block, remembering the choice for this message. */
private fun toggleCollapsed(messageId: String, collapsed: MutableState<Boolean>) {
    collapsed.value = !collapsed.value
    DisclosureState.setExpanded(messageId, !collapsed.value)
}

/** Copies the answer, or the whole content while no answer has been parsed; true when copied. */
private fun copyAnswer(onCopy: ((String) -> Unit)?, answer: String?, content: String): Boolean {
    onCopy?.invoke(answer ?: content)
    return onCopy != null
}

/** The chip under a grounded reply: how many sources it read, and the first one's domain. */
@Composable
fun SourcesChip(sources: List<GroundingSource>) {
    val first = sources.firstOrNull()?.domain ?: return
    Text(
        if (sources.size == 1) first else "$first +${sources.size - 1}",
        modifier = Modifier.clip(CircleShape).background(GaldatorColors.fill)
            .padding(horizontal = 10.dp, vertical = 4.dp).testTag("chat.sourcesChip"),
        color = GaldatorColors.secondaryLabel,
        style = MaterialTheme.typography.labelMedium,
        maxLines = 1,
    )
}

/** The sources a finished reply was grounded on; each row opens its page. */
@Composable
fun RelatedSourcesCard(sources: List<GroundingSource>) {
    val uriHandler = LocalUriHandler.current
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(GaldatorColors.secondaryBackground)
            .padding(vertical = 6.dp).testTag("chat.sources"),
    ) {
        Text(
            if (sources.size == 1) "1 source" else "${sources.size} sources",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
            color = GaldatorColors.secondaryLabel,
            style = MaterialTheme.typography.labelMedium,
        )
        sources.forEach { source ->
            Column(Modifier.fillMaxWidth().clickable { uriHandler.openUri(source.url) }.padding(horizontal = 14.dp, vertical = 6.dp)) {
                Text(source.title, color = GaldatorColors.label, style = MaterialTheme.typography.bodyMedium, maxLines = 2)
                Text(source.domain, color = GaldatorColors.secondaryLabel, style = MaterialTheme.typography.bodySmall, maxLines = 1)
            }
        }
    }
}
