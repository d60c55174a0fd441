/*
 * Shows a full-screen black dialog that pages sideways through chat images and decodes each one
 * from bytes the caller supplies. Each page supports pinch zoom, pan, double-tap zoom and a
 * long-press action menu. ImageViewer owns the pager state, and each page keeps its own scale,
 * offset, menu flag and zoom animation job. The gesture handlers write that per-page state and the
 * graphicsLayer reads it to draw the image. ViewerTopBar and the optional page dots sit above the
 * pager and follow its current page.
 */
package ai.galdator.app

import ai.galdator.app.imaging.ViewerZoom
import android.graphics.BitmapFactory
import androidx.compose.animation.core.animate
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Draws the bar's controls in the order ViewerBar.items returns their ids, and it requests a share
 * id only when a share callback exists.
 */
@Composable
fun ViewerTopBar(onDone: () -> Unit, onShare: (() -> Unit)?, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the ids "share" and "done" match a branch here, so any other id draws nothing.
        ViewerBar.items(onShare != null, false, false).forEach { id ->
            when (id) {
                "share" -> IconButton(
                    onClick = { onShare?.invoke() },
                    modifier = Modifier.semantics { contentDescription = "share" }
                        .testTag("image.viewer.share"),
                ) { Icon(Icons.Filled.Share, contentDescription = null, tint = Color.White) }

                "done" -> {
                    TextButton(onClick = onDone) { Text("Done", color = Color.White) }
                    // This weighted spacer takes the leftover row width, so any control listed
                    // after "done" is pushed to the right edge.
                    Box(Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
fun ImageViewer(
    images: List<ChatImage>,
    start: Int,
    bytes: (ChatImage) -> ByteArray?,
    onShare: ((ChatImage) -> Unit)?,
    onDone: () -> Unit,
    onCopy: ((ChatImage) -> Unit)? = null,
    onSave: ((ChatImage) -> Unit)? = null,
    hapticsEnabled: Boolean = true,
) {
    Dialog(onDismissRequest = onDone, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // The start index is clamped to a valid page, so a start of 9 with 3 images opens page 2.
        // The list must not be empty, because coerceIn throws when lastIndex is -1.
        val pager = rememberPagerState(initialPage = start.coerceIn(0, images.lastIndex)) { images.size }
        Box(modifier = Modifier.fillMaxSize().background(Color.Black).testTag("image.viewer")) {
            HorizontalPager(state = pager, modifier = Modifier.fillMaxSize()) { page ->
                val image = images[page]
                // Keyed by image.id, so the image is decoded again only when this page shows a
                // different image. When bytes returns null the thumbnail is used instead. If
                // decoding fails the result is null and no Image is drawn.
                val bitmap = remember(image.id) {
                    val data = bytes(image) ?: image.thumbnail
                    val out = BitmapFactory.decodeByteArray(data, 0, data.size)?.asImageBitmap()
                    out
                }
                // The zoom, pan, menu and animation state is remembered inside the page content,
                // so each page keeps its own values.
                var scale by remember { mutableFloatStateOf(1f) }
                var offset by remember { mutableStateOf(Offset.Zero) }
                var menu by remember { mutableStateOf(false) }
                var pressedAt by remember { mutableStateOf(Offset.Zero) }
                var zoomJob by remember { mutableStateOf<Job?>(null) }
                // This is rebuilt on every recomposition from the three optional callbacks. The
                // long press opens the menu only when actions.any is true.
                val actions = ImageActions(onCopy, onSave, onShare)
                val haptic = LocalHapticFeedback.current
                val scope = rememberCoroutineScope()
                Box(modifier = Modifier.fillMaxSize()) {
                    bitmap?.let {
                        Image(
                            bitmap = it,
                            contentDescription = null,
                            contentScale = ContentScale.Fit,
                            modifier = Modifier.fillMaxSize()
                                .pointerInput(image.id) {
                                    // Pinch and pan only with several pointers or while zoomed, so a
                                    // single-finger swipe at normal size still reaches the pager.
                                    awaitEachGesture {
                                        // Passing requireUnconsumed = false starts tracking even
                                        // if another handler has already consumed the first down.
                                        awaitFirstDown(requireUnconsumed = false)
                                        do {
                                            val event = awaitPointerEvent()
                                            // Zoom and pan run only with more than one pointer or
                                            // while scale is above 1. A single finger at scale 1
                                            // skips this branch, so the pager still gets the
                                            // swipe.
                                            if (event.changes.size > 1 || scale > 1f) {
                                                // A real pinch or drag cancels any running
                                                // double-tap animation, so the two do not fight over
                                                // scale and offset.
                                                if (event.changes.size > 1 || event.changes.any { it.positionChanged() }) zoomJob?.cancel()
                                                // The pinch factor multiplies the current scale
                                                // before ViewerZoom.clamp bounds it. For example,
                                                // 1.5 times a pinch of 1.2 gives 1.8 before
                                                // clamping.
                                                scale = ViewerZoom.clamp(scale * event.calculateZoom())
                                                // Returning to exactly 1 clears the pan, so the
                                                // unzoomed image sits at its fitted position.
                                                offset = if (scale == 1f) Offset.Zero else offset + event.calculatePan()
                                                // Only pointers that moved are consumed, so a still
                                                // press stays available to the tap detector.
                                                event.changes.forEach { if (it.positionChanged()) it.consume() }
                                            }
                                        } while (event.changes.any { it.pressed })
                                    }
                                }
                                .pointerInput(image.id) {
                                    // Taps are detected in a separate pointerInput from the pinch
                                    // loop. Both are keyed by image.id, so they restart only when
                                    // the page's image changes.
                                    detectTapGestures(
                                        onDoubleTap = {
                                            val start = scale
                                            val target = ViewerZoom.doubleTap(scale)
                                            val panStart = offset
                                            zoomJob?.cancel()
                                            zoomJob = scope.launch { animate(0f, 1f, 0f, Motion.spatial()) { progress, _ ->
                                                scale = start + (target - start) * progress
                                                // Scale moves linearly from its starting value
                                                // toward the double-tap target as progress goes from
                                                // 0 to 1. When the target is 1, the pan also eases
                                                // back to zero, so progress 0.5 leaves half of
                                                // panStart. For any other target, the offset stays
                                                // where it was.
                                                offset = if (target == 1f) panStart * (1f - progress) else offset
                                            } }
                                        },
                                        onLongPress = { position ->
                                            if (actions.any) {
                                                // The haptic pulse fires only when hapticsEnabled is
                                                // true. The press position is in the Image's own
                                                // coordinates, and it feeds the menu anchor offset
                                                // below.
                                                if (hapticsEnabled) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                                pressedAt = position
                                                menu = true
                                            }
                                        },
                                    )
                                }
                                .graphicsLayer {
                                    // This layer only changes drawing, not layout. It scales
                                    // around the default centre origin and then shifts by the pan
                                    // offset.
                                    scaleX = scale
                                    scaleY = scale
                                    translationX = offset.x
                                    translationY = offset.y
                                }
                                .testTag("image.photo"),
                        )
                    }
                    // Anchors the context menu at the long-press position.
                    Box(Modifier.align(Alignment.TopStart).offset { IntOffset(pressedAt.x.toInt(), pressedAt.y.toInt()) }.size(1.dp)) {
                        // The menu flag decides whether the menu is visible, and the dismiss
                        // callback clears that flag.
                        ImageContextMenu(menu, { menu = false }, image, actions)
                    }
                }
            }
            // The share lambda reads pager.currentPage when it is clicked, so it targets the page
            // on screen at that moment. A null onShare stays null, and the bar then asks for no
            // share control.
            ViewerTopBar(
                onDone,
                onShare?.let { { it(images[pager.currentPage]) } },
                Modifier.statusBarsPadding(),
            )
            // ImageGrid.viewerShowsDots decides from the image count whether the dots row appears.
            if (ImageGrid.viewerShowsDots(images.size)) Row(
                Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 16.dp).testTag("image.pageDots"),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The dot for the current page is fully opaque and the other dots are drawn at
                // 0.35 alpha.
                repeat(images.size) { index ->
                    Box(Modifier.size(7.dp).clip(CircleShape).background(Color.White.copy(alpha = if (index == pager.currentPage) 1f else 0.35f)))
                }
            }
        }
    }
}
