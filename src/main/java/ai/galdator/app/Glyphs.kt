/*
 * Each public glyph picks a shape, tint, size and width and height fractions and hands them to
 * SolidGlyph, which clips an inner box to that shape inside a square of the given size.
 * LocalityGlyph first resolves its colour and picks proportions per locality. FilledCircleGlyph
 * instead lays text over a filled circle.
 */
package ai.galdator.app

import ai.galdator.providers.WhereLocality
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/*
 * Placeholder art for the glyphs the app draws: each is one solid shape of its own, in the tint and
 * size it is called with, so the symbols still show and stay apart from one another.
 */

private val TriangleDown = GenericShape { size, _ ->
    moveTo(0f, size.height * 0.2f); lineTo(size.width, size.height * 0.2f); lineTo(size.width / 2f, size.height * 0.9f); close()
}
/**
 * The point is at the top centre and the base at 80% of the height, mirroring TriangleDown, whose
 * base is at 20% and point at 90%.
 */
private val TriangleUp = GenericShape { size, _ ->
    moveTo(size.width / 2f, size.height * 0.1f); lineTo(size.width, size.height * 0.8f); lineTo(0f, size.height * 0.8f); close()
}
/**
 * Cutting each corner by half the shorter side makes the cuts meet at the edge midpoints, giving a
 * diamond in a square box and a rhombus otherwise.
 */
private val Diamond = CutCornerShape(50)

/** One solid [shape], [width] × [height] fractions of [size], centred in the glyph's box. */
@Composable
private fun SolidGlyph(tint: Color, size: Dp, shape: Shape, width: Float = 0.8f, height: Float = 0.8f, outline: Boolean = false) {
    // The outer box always takes the full size, so glyphs with different fractions keep the same
    // footprint.
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        // At 20.dp with fractions 0.7 and 0.8 the inner box is 14.dp by 16.dp; clipping comes
        // first so the fill below is cut to the shape.
        val inner = Modifier.size(size * width, size * height).clip(shape)
        // The outline stroke is a fixed 2.dp at every glyph size.
        Box(if (outline) inner.border(2.dp, tint, shape) else inner.background(tint))
    }
}

/** A lock: solid when [filled], an outline otherwise, faded when not [locked]. */
@Composable
fun LockGlyph(locked: Boolean = true, filled: Boolean = true, tint: Color = GaldatorColors.tint, size: Dp = 20.dp) =
    SolidGlyph(if (locked) tint else tint.copy(alpha = tint.alpha * 0.5f), size, RoundedCornerShape(25), 0.7f, 0.8f, outline = !filled)

@Composable
fun KeyGlyph(tint: Color = GaldatorColors.tint, size: Dp = 20.dp) = SolidGlyph(tint, size, Diamond)

@Composable
fun KeyIcon(size: Dp, tint: Color = GaldatorColors.tint) = SolidGlyph(tint, size, Diamond, 0.7f, 0.9f)

/** The place a model runs: a tall phone, a square computer, a round cloud. */
@Composable
fun LocalityGlyph(
    locality: WhereLocality,
    tint: Color = Color.Unspecified,
    color: Color = Color.Unspecified,
    size: Dp = 20.dp,
) {
    // Tint wins over color, which wins over secondaryLabel; both default to Unspecified, so with
    // neither passed the glyph uses secondaryLabel.
    val ink = tint.takeOrElse { color.takeOrElse { GaldatorColors.secondaryLabel } }
    when (locality) {
        // CircleShape on CLOUD's 0.9 by 0.65 box draws a pill rather than a true circle.
        WhereLocality.PHONE -> SolidGlyph(ink, size, RoundedCornerShape(20), 0.55f, 0.9f)
        WhereLocality.HOME -> SolidGlyph(ink, size, RoundedCornerShape(15), 0.85f, 0.7f)
        WhereLocality.CLOUD -> SolidGlyph(ink, size, CircleShape, 0.9f, 0.65f)
    }
}

@Composable
fun LaptopLockGlyph(tint: Color = GaldatorColors.tint, size: Dp = 20.dp) = SolidGlyph(tint, size, RoundedCornerShape(10), 0.9f, 0.6f)

@Composable
fun CopyGlyph(color: Color = GaldatorColors.tint, size: Dp = 16.dp) = SolidGlyph(color, size, RoundedCornerShape(25), 0.75f, 0.85f)

@Composable
fun DownloadGlyph(tint: Color = GaldatorColors.tint, size: Dp = 20.dp) = SolidGlyph(tint, size, TriangleDown, 0.9f, 0.9f)

@Composable
fun RefreshGlyph(tint: Color = GaldatorColors.tint, size: Dp = 16.dp) = SolidGlyph(tint, size, CircleShape)

@Composable
fun ShareGlyph(tint: Color = GaldatorColors.tint, size: Dp = 20.dp) = SolidGlyph(tint, size, TriangleUp, 0.9f, 0.9f)

@Composable
fun BrainGlyph(tint: Color = GaldatorColors.tint, size: Dp = 16.dp) = SolidGlyph(tint, size, RoundedCornerShape(50), 0.9f, 0.7f)

@Composable
fun BoxGlyph(color: Color = GaldatorColors.tint, size: Dp = 16.dp) = SolidGlyph(color, size, RectangleShape, 0.75f, 0.75f)

/**
 * Corner percents run topStart, topEnd, bottomEnd, bottomStart, so only bottom-start stays nearly
 * square.
 */
@Composable
fun BubbleGlyph(tint: Color = GaldatorColors.tint, size: Dp = 20.dp) = SolidGlyph(tint, size, RoundedCornerShape(40, 40, 40, 5), 0.9f, 0.75f)

@Composable
fun TerminalGlyph(color: Color = GaldatorColors.tint, size: Dp = 14.dp) = SolidGlyph(color, size, RoundedCornerShape(15), 0.95f, 0.7f)

@Composable
fun PaintbrushGlyph(tint: Color = GaldatorColors.tint, size: Dp = 20.dp) =
    SolidGlyph(tint, size, CutCornerShape(topStartPercent = 50, bottomEndPercent = 50), 0.85f, 0.85f)

@Composable
fun PaletteGlyph(tint: Color = GaldatorColors.tint, size: Dp = 20.dp) = SolidGlyph(tint, size, RoundedCornerShape(50, 50, 50, 10))

@Composable
fun ResizeGlyph(tint: Color = GaldatorColors.tint, size: Dp = 20.dp) = SolidGlyph(tint, size, CutCornerShape(topEndPercent = 100))

/**
 * The size parameter here is named side, so named-argument callers must write side.
 */
@Composable
fun SlidersGlyph(tint: Color = GaldatorColors.tint, side: Dp = 20.dp) = SolidGlyph(tint, side, RoundedCornerShape(50), 0.9f, 0.45f)

@Composable
fun WidthGlyph(tint: Color = GaldatorColors.tint, size: Dp = 20.dp) = SolidGlyph(tint, size, RectangleShape, 0.95f, 0.35f)

/**
 * A 100 percent cut removes the bottom-start half along the diagonal, leaving a triangle toward
 * top-end.
 */
@Composable
fun ArrowUpRightGlyph(tint: Color = GaldatorColors.tint, size: Dp = 14.dp) = SolidGlyph(tint, size, CutCornerShape(bottomStartPercent = 100))

/**
 * Unlike most glyphs it defaults to secondaryLabel; 0.6 by 1 stretches the diamond tall.
 */
@Composable
fun UpDownChevrons(tint: Color = GaldatorColors.secondaryLabel, size: Dp = 14.dp) = SolidGlyph(tint, size, Diamond, 0.6f, 1f)

/** A solid circle of [color] with [text] knocked out of it. */
@Composable
fun FilledCircleGlyph(text: String, color: Color = GaldatorColors.tint, size: Dp = 18.dp) {
    Box(Modifier.size(size).clip(CircleShape).background(color), contentAlignment = Alignment.Center) {
        // Font size is 60 percent of the dp value read as sp, so 18.dp gives 10.8.sp; groupedCard
        // text makes the letters look cut out.
        Text(text, color = GaldatorColors.groupedCard, fontSize = (size.value * 0.6f).sp, fontWeight = FontWeight.Bold)
    }
}
