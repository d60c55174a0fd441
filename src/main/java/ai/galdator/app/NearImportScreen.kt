/*
 * Draws the chat import screen from a single ChatImportUi value: a top bar, a scrolling column
 * with hero tiles, a title, a body and content for each state, a docked bottom action chosen by
 * ImportActions, and an alert when the state is Failed. Text that depends on a preview or summary
 * comes from ImportCopy. Each user action goes back through a callback parameter, so the screen
 * keeps only its scroll position and spinner animation. ExportDeleteAlert draws the alerts for
 * deleting the export file. The remaining functions are drawing helpers: a file card, outlined
 * tiles and Canvas glyphs whose paths are fractions of the canvas width and height.
 */
package ai.galdator.app

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/**
 * The near.ai chat import screen: the hero tiles, the step's copy and file card, and the
 * bottom-docked action.
 */
@Composable
fun NearImportScreen(
    state: ChatImportUi,
    onChooseFile: () -> Unit,
    onConfirm: () -> Unit,
    onDone: () -> Unit,
    onDismissFailure: () -> Unit,
    onBack: () -> Unit,
) {
    val colors = GaldatorColors
    // only Finished switches the hero's centre tile to the filled, checked look.
    val nearlyDone = state is ChatImportUi.Finished
    // nothingNew and empty are false for every state except Confirm. When both are true, the title
    // and body below show the nothing-new wording because those branches are checked first.
    val nothingNew = state is ChatImportUi.Confirm && ImportCopy.nothingNew(state.preview)
    val empty = state is ChatImportUi.Confirm && ImportCopy.empty(state.preview)

    // only the status-bar inset is padded here. The bottom inset is added separately to the docked
    // action, so the scrolling content can run down to the action box.
    Column(modifier = Modifier.fillMaxSize().background(colors.background).statusBarsPadding()) {
        // the cancel pill shows only when ImportActions asks for it
        NavBar(title = "", leading = {
            if (ImportActions.bar(state) == ImportActions.Bar.CANCEL) {
                PillButton("cancel", onClick = onBack, modifier = Modifier.testTag("import.cancel"))
            }
        })
        // weight(1f) gives this column all the height left after the bar and the bottom box, so
        // the action stays docked and only the middle scrolls.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            HeroTiles(done = nearlyDone, modifier = Modifier.padding(top = 24.dp))
            // the branches are checked in order. Idle, Checking, Failed, and a Confirm with chats
            // to import all fall through to the default title.
            Text(
                when {
                    state is ChatImportUi.Importing -> "importing\u2026"
                    state is ChatImportUi.Finished -> "import finished"
                    nothingNew -> "nothing new to import"
                    empty -> "nothing to import"
                    else -> "import from near.ai"
                },
                color = colors.label, style = MaterialTheme.typography.displayLarge, textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 28.dp),
            )
            // the body follows the same order as the title, so a state always gets a matching
            // title and body.
            Text(
                when {
                    state is ChatImportUi.Importing -> "keep galdator open until it's done."
                    state is ChatImportUi.Finished -> ImportCopy.doneBody(state.summary)
                    nothingNew -> "every chat in this file is already in galdator."
                    empty -> "this file has no chats in it."
                    else -> "bring your chats from near.ai private chat into galdator. " +
                        "they're saved only on this phone."
                },
                color = colors.label, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 12.dp),
            )

            // Failed shows the same picker as Idle, so the user can pick again once the failure
            // alert below is dismissed.
            when (state) {
                // where to get the export, and the file picker
                ChatImportUi.Idle, is ChatImportUi.Failed -> {
                    Small("in near.ai private chat: settings \u2192 chats \u2192 export chats.", Modifier.padding(top = 10.dp))
                    Box(
                        modifier = Modifier.padding(top = 32.dp).fillMaxWidth().heightIn(min = 52.dp)
                            .clip(RoundedCornerShape(14.dp)).background(colors.secondaryBackground)
                            .clickable(onClick = onChooseFile).padding(horizontal = 16.dp, vertical = 12.dp)
                            .testTag("import.chooseFile"),
                        contentAlignment = Alignment.Center,
                    ) { Text("choose file\u2026", color = colors.tint, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge) }
                }
                is ChatImportUi.Checking -> {
                    // no line or note is passed while checking, because the card shows the spinner
                    // in the line's place.
                    FileCard(state.file, line = null, note = null, checking = true)
                    ChooseAnother(onChooseFile)
                }
                is ChatImportUi.Confirm -> {
                    // cardNote may return null, and FileCard then leaves out the divider and the
                    // note.
                    FileCard(state.file, ImportCopy.cardLine(state.preview), ImportCopy.cardNote(state.preview))
                    ChooseAnother(onChooseFile)
                }
                is ChatImportUi.Importing -> Unit
                is ChatImportUi.Finished -> ImportCopy.doneNotes(state.summary).forEach { Small(it, Modifier.padding(top = 10.dp)) }
            }
            // keeps a gap between the last content and the bottom of the scroll area.
            Spacer(Modifier.height(24.dp))
        }

        // the bottom-docked action, padded over the navigation-bar inset
        val navInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
        // the box has a fixed BUTTON_HEIGHT, so switching between the progress bar, the buttons
        // and the greyed button does not move the layout.
        Box(
            modifier = Modifier.fillMaxWidth()
                .padding(start = ImportLayout.SIDE, top = 16.dp, end = ImportLayout.SIDE, bottom = ImportLayout.bottomGap(navInset))
                .height(ImportLayout.BUTTON_HEIGHT),
            contentAlignment = Alignment.Center,
        ) {
            // one of the four bottom states from [ImportActions.bottom]
            when (ImportActions.bottom(state)) {
                // the check on Importing is needed to read read and total. If ImportActions
                // returns PROGRESS for any other state, the box stays empty.
                ImportActions.Bottom.PROGRESS -> if (state is ChatImportUi.Importing) Column(
                    modifier = Modifier.fillMaxWidth().testTag("import.progress"),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // a round 6 dp determinate bar without a stop dot, then the live count
                    LinearProgressIndicator(
                        progress = { ImportCopy.fraction(state.read, state.total) },
                        modifier = Modifier.fillMaxWidth().height(6.dp).clip(CircleShape),
                        color = colors.tint, trackColor = colors.tertiaryBackground, drawStopIndicator = {}, gapSize = 0.dp,
                    )
                    Text(
                        ImportCopy.progress(state.read, state.total),
                        color = colors.secondaryLabel, style = MaterialTheme.typography.titleSmall.copy(fontWeight = null),
                    )
                }
                ImportActions.Bottom.IMPORT -> PrimaryPill(
                    "import", onClick = onConfirm, height = ImportLayout.BUTTON_HEIGHT,
                    modifier = Modifier.testTag("import.confirm"),
                )
                // a file with nothing to import: a greyed, inert button
                ImportActions.Bottom.IMPORT_GREYED -> Box(
                    modifier = Modifier.fillMaxWidth().height(ImportLayout.BUTTON_HEIGHT)
                        .clip(CircleShape).background(colors.tertiaryBackground)
                        .testTag("import.confirmDisabled"),
                    contentAlignment = Alignment.Center,
                ) { Text("import", color = colors.secondaryLabel, style = MaterialTheme.typography.titleMedium) }
                ImportActions.Bottom.DONE -> PrimaryPill("done", onClick = onDone, height = ImportLayout.BUTTON_HEIGHT, modifier = Modifier.testTag("import.done"))
            }
        }

        // the alert is emitted last, after the bottom action, and appears only for Failed. A null
        // failure message is passed on as empty text.
        state.let {
            if (it is ChatImportUi.Failed) IosAlert(
                title = ImportCopy.failureTitle(it.reason),
                message = ImportCopy.failureMessage(it.reason) ?: "",
                actions = listOf("ok" to onDismissFailure), onDismiss = onDismissFailure,
            )
        }
    }
}

/**
 * The offer to delete the export file after an import (the file's name in the destructive button),
 * and the alert shown when the delete failed.
 */
@Composable
fun ExportDeleteAlert(delete: ExportDelete?, onDelete: () -> Unit, onNotNow: () -> Unit, onDismissFailure: () -> Unit) {
    // no alert is shown while Deleting or when delete is null.
    when (delete) {
        is ExportDelete.Offer -> {
            // a zero-width space after each hyphen lets long file names wrap there
            val destructive = ImportCopy.deleteButton(delete.name).replace("-", "-\u200b")
            // the set marking the destructive action holds the same string as the button label,
            // with the same zero-width spaces, so the two match. Changing the label without
            // changing the set entry would break the match.
            IosAlert(
                title = "delete the export file?",
                message = ImportCopy.deleteMessage(delete.name?.replace("-", "-\u200b")),
                actions = listOf(destructive to onDelete, "not now" to onNotNow),
                destructive = setOf(destructive),
                onDismiss = onNotNow,
            )
        }
        // a single ok action and dismissing both go to onDismissFailure.
        ExportDelete.Failed -> IosAlert(
            title = "couldn't delete the file",
            message = "it's still where it was. you can delete it in Files.",
            actions = listOf("ok" to onDismissFailure),
            onDismiss = onDismissFailure,
        )
        ExportDelete.Deleting, null -> Unit
    }
}

@Composable
private fun Small(text: String, modifier: Modifier = Modifier) {
    // the secondary-label helper text used in several states. It copies titleSmall with its font
    // weight cleared, and the other small texts in this screen use the same style.
    Text(text, color = GaldatorColors.secondaryLabel, style = MaterialTheme.typography.titleSmall.copy(fontWeight = null),
        textAlign = TextAlign.Center, modifier = modifier)
}

/** the quiet link to pick a different file */
@Composable
private fun ChooseAnother(onClick: () -> Unit) {
    // it is clipped before clickable, so the press ripple takes the 8 dp rounded shape. The inner
    // padding enlarges the touch area around the text.
    Text(
        "choose another file\u2026", color = GaldatorColors.tint, style = MaterialTheme.typography.titleSmall.copy(fontWeight = null),
        modifier = Modifier.padding(top = 6.dp).clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 8.dp).testTag("import.chooseAnother"),
    )
}

/**
 * The picked file: a document tile, the file name, either the checking spinner or the summary line,
 * the file's meta, and an optional note under a divider.
 */
@Composable
private fun FileCard(file: ImportFile, line: String?, note: String?, checking: Boolean = false) {
    // shows the file's name, then either the spinner or the summary line, then the meta. Any of
    // the three text parts that is null is left out.
    val colors = GaldatorColors
    Column(
        modifier = Modifier.padding(top = 28.dp).fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(colors.secondaryBackground).padding(horizontal = 16.dp, vertical = 14.dp)
            .testTag("import.fileCard"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // a 44 dp tile with a 22 dp document glyph drawn in the label colour rather than the
            // tint.
            Box(
                modifier = Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)).background(colors.tertiaryBackground),
                contentAlignment = Alignment.Center,
            ) { DocGlyph(colors.label, size = 22.dp) }
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // one line, truncated in the middle so the end of the name stays readable
                file.name?.let {
                    Text(
                        it, color = colors.label, maxLines = 1, softWrap = false, overflow = TextOverflow.MiddleEllipsis,
                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                    )
                }
                // checking takes priority: the spinner replaces the summary line even if a line
                // was passed in.
                if (checking) SpokeSpinner(tint = colors.secondaryLabel, modifier = Modifier.padding(vertical = 2.dp).size(16.dp).testTag("import.checking"))
                else line?.let { Text(it, color = colors.label, style = MaterialTheme.typography.titleSmall.copy(fontWeight = null)) }
                // fileMeta may return null, and then no meta line is drawn.
                ImportCopy.fileMeta(file)?.let { Text(it, color = colors.secondaryLabel, style = MaterialTheme.typography.bodySmall) }
            }
        }
        note?.let {
            // the note is set at 14/13 of the bodySmall size
            HorizontalDivider(color = colors.separator, thickness = 0.5.dp)
            // for example, if bodySmall is 13 sp, the note is 14 sp while keeping the rest of the
            // titleSmall style.
            Text(
                it, color = colors.secondaryLabel,
                style = MaterialTheme.typography.titleSmall
                    .copy(fontSize = MaterialTheme.typography.bodySmall.fontSize * 14f / 13f, fontWeight = null),
            )
        }
    }
}

/**
 * The hero: four small glyph tiles around a large center tile. When done, the center tile is filled
 * with the tint; otherwise it holds the speech bubble.
 */
@Composable
private fun HeroTiles(done: Boolean, modifier: Modifier = Modifier) {
    val tint = GaldatorColors.tint
    // tiles are placed by absolute offsets from the top-left of a 250×120 dp box. For example, the
    // centre tile spans x 96–168 and y 40–112.
    Box(modifier = modifier.size(250.dp, 120.dp), contentAlignment = Alignment.TopStart) {
        // left tile at x 0–44, y 52–96.
        tile(accent = tint, x = 0.dp, y = 52.dp, side = 44.dp, corner = 12.dp) { LockGlyph(filled = false, tint = tint, size = 22.dp) }
        // this tile spans x 52–106 and y 8–62, so its lower-right corner sits under the centre
        // tile, which is drawn later and covers it.
        tile(accent = tint, x = 52.dp, y = 8.dp, side = 54.dp, corner = 14.dp) { PhotoGlyph(tint = tint, size = 26.dp) }
        // top-right tile at x 178–228, y 4–54. It ends 10 dp right of the centre tile, so they do
        // not overlap.
        tile(accent = tint, x = 178.dp, y = 4.dp, side = 50.dp, corner = 14.dp) { CrescentGlyph(tint = tint, size = 24.dp) }
        // lower-right tile at x 190–234, y 66–110.
        tile(accent = tint, x = 190.dp, y = 66.dp, side = 44.dp, corner = 12.dp) { DocGlyph(tint = tint, size = 22.dp) }
        // both branches use the same geometry, so only the fill and the glyph change when the
        // import finishes.
        if (done) tile(accent = tint, x = 96.dp, y = 40.dp, side = 72.dp, corner = 18.dp, fill = tint) {
            // the white 14 dp check icon is stacked over the centre of the 36 dp eye inside one
            // box.
            Box(Modifier.size(36.dp), contentAlignment = Alignment.Center) {
                EyeGlyph(tint = Color.White, size = 36.dp)
                Icon(AppIcons.Done, contentDescription = null, tint = Color.White, modifier = Modifier.size(14.dp))
            }
        } else tile(accent = tint, x = 96.dp, y = 40.dp, side = 72.dp, corner = 18.dp) { BubbleGlyph(tint = tint, size = 36.dp) }
    }
}

/** a rounded tile at ([x], [y]) outlined in [accent], with an optional centered glyph */
@Composable
private fun tile(accent: Color, x: Dp, y: Dp, side: Dp, corner: Dp, fill: Color = GaldatorColors.secondaryBackground, glyph: (@Composable () -> Unit)? = null) {
    // offset is applied first, so the tile is positioned within the parent box before being sized.
    // The border uses the same rounded shape as the clip, so the outline follows the clipped
    // corners.
    Box(
        modifier = Modifier.offset(x, y).size(side).clip(RoundedCornerShape(corner))
            .background(fill)
            .border(ImportLayout.TILE_OUTLINE, accent, RoundedCornerShape(corner)),
        contentAlignment = Alignment.Center,
    ) { glyph?.invoke() }
}

/** An 8-spoke spinner in 45 degree steps: round-capped radial spokes, the head at full alpha and the
 *  trail fading behind it, advanced on the shared spin curve. */
@Composable
fun SpokeSpinner(tint: Color, modifier: Modifier = Modifier) {
    // phase runs from 0 up to 8, and each whole step moves the bright spoke one place.
    val phase by rememberInfiniteTransition(label = "spinner").animateFloat(
        initialValue = 0f, targetValue = 8f, animationSpec = Motion.spin(), label = "spoke",
    )
    // head is 0 to 7 for most of the cycle. A value of 8 at the end of a cycle gives the same ages
    // as 0 because of the modulo below.
    val head = phase.toInt()
    Canvas(modifier) {
        val cx = center.x
        val cy = center.y
        val r = size.minDimension / 2f
        val stroke = size.minDimension * 0.11f
        for (i in 0 until 8) {
            // subtracting 90 degrees puts spoke 0 straight up. Because screen y points down,
            // higher indices go clockwise.
            val angle = Math.toRadians(i * 45.0 - 90.0)
            val cos = cos(angle).toFloat()
            val sin = sin(angle).toFloat()
            // adding 8 before the modulo keeps age between 0 and 7 when i is greater than head,
            // since Kotlin's % keeps the dividend's sign. For example, head 3 and spoke 4 give age
            // 7.
            val age = ((head - i) + 8) % 8
            // age 0 gives alpha 1. Age 1 gives 1 − 0.85·1/8 = 0.894. Age 7 gives 0.256, the
            // faintest spoke.
            val alpha = 1f - 0.85f * (age / 8f)
            // scales the tint's own alpha, so a tint that is already translucent gets fainter
            // spokes.
            val spoke = tint.copy(alpha = tint.alpha * alpha)
            val from = Offset(cx + cos * r * 0.45f, cy + sin * r * 0.45f)
            // the outer end stops half a stroke short of the radius, so the round cap stays inside
            // the canvas.
            val to = Offset(cx + cos * (r - stroke / 2f), cy + sin * (r - stroke / 2f))
            drawLine(spoke, from, to, strokeWidth = stroke, cap = StrokeCap.Round)
        }
    }
}

// a page with a folded top-right corner, drawn in the tint
@Composable
private fun DocGlyph(tint: Color, size: Dp) {
    // coordinates are fractions of the canvas: s is width and t is height.
    Canvas(Modifier.size(size)) {
        val s = this.size.width
        val t = this.size.height
        val stroke = 1.8f.dp.toPx()
        // the outline starts at the fold's top. It goes left, down, right and up the right edge to
        // 0.33, and close() then draws the diagonal back to the start as the fold's hypotenuse.
        val page = Path().apply {
            moveTo(0.58f * s, 0.12f * t)       // the fold's top (hypotenuse start)
            lineTo(0.29f * s, 0.12f * t)       // top edge
            // each quadratic turns a corner with its control point on the corner itself, giving a
            // rounding of 0.09 of the size.
            quadraticTo(0.2f * s, 0.12f * t, 0.2f * s, 0.21f * t)
            lineTo(0.2f * s, 0.79f * t)        // left edge
            quadraticTo(0.2f * s, 0.88f * t, 0.29f * s, 0.88f * t)
            lineTo(0.71f * s, 0.88f * t)       // bottom edge
            quadraticTo(0.8f * s, 0.88f * t, 0.8f * s, 0.79f * t)
            lineTo(0.8f * s, 0.33f * t)        // right edge
            close()
        }
        drawPath(page, tint, style = Stroke(width = stroke, join = StrokeJoin.Round))
        // draws the crease as a separate open path, from the top corner down and then across to
        // the right edge, meeting the diagonal's two ends.
        val fold = Path().apply {
            moveTo(0.58f * s, 0.12f * t)       // top corner
            lineTo(0.58f * s, 0.33f * t)       // down the fold's vertical
            lineTo(0.8f * s, 0.33f * t)        // across to the right edge
        }
        drawPath(fold, tint, style = Stroke(width = stroke, join = StrokeJoin.Round))
    }
}

/** a framed picture: the frame, a sun and a mountain ridge, drawn in the tint */
@Composable
public fun PhotoGlyph(tint: Color, size: Dp) {
    Canvas(Modifier.size(size)) {
        val s = this.size.width
        val t = this.size.height
        val stroke = 1.8f.dp.toPx()
        // the frame spans 0.12–0.88 of the width and 0.2–0.8 of the height.
        drawRoundRect(
            color = tint,
            topLeft = Offset(0.12f * s, 0.2f * t),
            size = Size(0.76f * s, 0.6f * t),
            cornerRadius = CornerRadius(0.08f * s),
            style = Stroke(width = stroke),
        )
        drawCircle(tint, radius = 0.07f * s, center = Offset(0.36f * s, 0.4f * t), style = Stroke(width = stroke))
        // the mountain ridge
        val mountain = Path().apply {
            // the ridge starts on the frame's right edge, peaks at (0.66, 0.44), and ends on the
            // frame's bottom edge at x 0.32. Both ends meet the frame lines.
            moveTo(0.88f * s, 0.64f * t)
            lineTo(0.66f * s, 0.44f * t)
            lineTo(0.32f * s, 0.8f * t)
        }
        drawPath(mountain, tint, style = Stroke(width = stroke, cap = StrokeCap.Round))
    }
}

/** an eye: an almond outline with a round pupil, drawn in the tint */
@Composable
public fun EyeGlyph(tint: Color, size: Dp) {
    Canvas(Modifier.size(size)) {
        val s = this.size.width
        val t = this.size.height
        // the stroke is 1.6 dp, thinner than the 1.8 dp of the other glyphs.
        val stroke = 1.6f.dp.toPx()
        val almond = Path().apply {
            moveTo(0.06f * s, 0.5f * t)
            // the control point is at y 0.02, so the upper curve peaks at 0.25·0.5 + 0.5·0.02 +
            // 0.25·0.5 = 0.26 of the height. The lower curve mirrors this at 0.74.
            quadraticTo(0.5f * s, 0.02f * t, 0.94f * s, 0.5f * t)
            quadraticTo(0.5f * s, 0.98f * t, 0.06f * s, 0.5f * t)
            close()
        }
        drawPath(almond, tint, style = Stroke(width = stroke, join = StrokeJoin.Round))
        // the pupil is an outlined circle with a radius of 0.15 of the width, centred in the
        // almond.
        drawCircle(tint, radius = 0.15f * s, center = Offset(0.5f * s, 0.5f * t), style = Stroke(width = stroke))
    }
}

/** a crescent moon, drawn in the tint */
@Composable
private fun CrescentGlyph(tint: Color, size: Dp) {
    Canvas(Modifier.size(size)) {
        val s = this.size.width
        val t = this.size.height
        val stroke = 1.8f.dp.toPx()
        // the first two cubics trace the outer edge from the top tip around the left to the
        // lower-right tip. The third traces the inner edge back to the top tip.
        val moon = Path().apply {
            moveTo(0.62f * s, 0.12f * t)
            cubicTo(0.2f * s, 0.14f * t, 0.06f * s, 0.62f * t, 0.34f * s, 0.84f * t)
            cubicTo(0.56f * s, 1.0f * t, 0.86f * s, 0.88f * t, 0.88f * s, 0.6f * t)
            // this curve ends exactly on the start point, so close() adds no visible segment. The
            // round join smooths the two tips.
            cubicTo(0.62f * s, 0.74f * t, 0.38f * s, 0.44f * t, 0.62f * s, 0.12f * t)
            close()
        }
        drawPath(moon, tint, style = Stroke(width = stroke, join = StrokeJoin.Round))
    }
}
