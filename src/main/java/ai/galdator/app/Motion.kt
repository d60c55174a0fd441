package ai.galdator.app

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.InfiniteRepeatableSpec
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

/** M3E playful-spring thumb tuning: 0.7 damping (one slight bounce). */
private const val THUMB_STIFFNESS = 322.3f

/**
 * Motion tokens for the wallet UI.
 * Every constant here is intent — "this is a paragraph", "this content is at a new place" — so
 * future motion changes edit ONE table instead of hunting magic numbers through call sites.
 *
 * Shared-axis X/Y map to Compose slide patterns (forward/up = enter from the right/bottom,
 * back/down = from the left/top). M3E spatial/playful springs ship as plain [spring] specs.
 */
object Motion {
    /**
     * axisFadeIn derives its length from MEDIUM2_MS but its 105ms split is a literal. Changing
     * either value moves the shared-axis timing.
     */
    const val MEDIUM2_MS = 300
    const val SHORT3_MS = 150
    const val SHORT4_MS = 200

    /** Emphasized decelerate — paragraphs, reveals entering view. */
    val EmphasizedDecelerate = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1.0f)

    /** Emphasized accelerate — paragraphs, reveals leaving view. */
    val EmphasizedAccelerate = CubicBezierEasing(0.3f, 0.0f, 0.8f, 0.15f)

    /** Standard — swaps, world-map layer rebuilds, inline value flips. */
    val Standard = CubicBezierEasing(0.2f, 0.0f, 0.0f, 1.0f)

    // Medium-2 family — paragraphs (screen-scale enter/exit).
    fun <T> fadeIn(): FiniteAnimationSpec<T> = tween(durationMillis = 200, easing = EmphasizedDecelerate)
    fun <T> fadeOut(): FiniteAnimationSpec<T> = tween(durationMillis = 150, easing = EmphasizedAccelerate)
    fun <T> paragraph(): FiniteAnimationSpec<T> = tween(durationMillis = MEDIUM2_MS, easing = EmphasizedDecelerate)

    // Short-3/Short-4 family — inline flips (digit roll, lang toggle swap, chip value change).
    fun <T> swap(): FiniteAnimationSpec<T> = tween(durationMillis = SHORT3_MS, easing = Standard)
    fun <T> change(): FiniteAnimationSpec<T> = tween(durationMillis = SHORT4_MS, easing = Standard)

    // Springs — spatial and playful tunings.
    fun <T> spatial(): SpringSpec<T> = spring(dampingRatio = 1.0f, stiffness = Spring.StiffnessMediumLow)
    /**
     * Damping below 1.0 allows a small overshoot. spatial() uses 1.0, which never overshoots.
     */
    fun <T> playful(): SpringSpec<T> = spring(dampingRatio = 0.7f, stiffness = THUMB_STIFFNESS)

    /** 120ms linear — seek-slider thumb/buffer follow: a real step reads as immediate. */
    fun <T> follow(): FiniteAnimationSpec<T> = tween(durationMillis = 120, easing = LinearEasing)

    // M3 shared axis: outgoing exits in the first 35%, incoming owns the back 65% on the
    // same curve — no crossdissolve washout.
    fun <T> axisSlide(): FiniteAnimationSpec<T> = tween(durationMillis = MEDIUM2_MS, easing = Standard)
    /**
     * 105ms is 35% of MEDIUM2_MS (300). axisFadeIn's delay must match it so the incoming fade
     * starts just as this one ends.
     */
    fun <T> axisFadeOut(): FiniteAnimationSpec<T> = tween(durationMillis = 105, easing = EmphasizedAccelerate)
    /**
     * The 105ms delay plus the 195ms duration ends at 300ms, the same moment axisSlide finishes.
     * The three 105 literals must change together.
     */
    fun <T> axisFadeIn(): FiniteAnimationSpec<T> =
        tween(durationMillis = MEDIUM2_MS - 105, delayMillis = 105, easing = EmphasizedDecelerate)

    // Seek: linear drive to the seek target instead of snapping.
    fun <T> backSeek(): FiniteAnimationSpec<T> = tween(durationMillis = MEDIUM2_MS, easing = LinearEasing)
    /**
     * Smoothstep, 3x² − 2x³: slope is zero at both ends and 0.5 maps to 0.5, so the motion eases
     * in and out symmetrically.
     */
    fun <T> jump(): FiniteAnimationSpec<T> = tween(durationMillis = 400, easing = Easing { x -> x * x * (3f - 2f * x) })
    fun <T> settle(): FiniteAnimationSpec<T> = tween(durationMillis = 200, easing = Standard)
    fun <T> shake(): FiniteAnimationSpec<T> = tween(durationMillis = 400, easing = LinearEasing)
    /**
     * The default Restart mode jumps back to the start value after each 800ms linear pass, with no
     * easing at the seam.
     */
    fun <T> spin(): InfiniteRepeatableSpec<T> =
        infiniteRepeatable(animation = tween(durationMillis = 800, easing = LinearEasing))

    /** Display-handoff shift: one-shot half-period of the breathe curve (~1700ms full). */
    fun <T> breathHalf(): FiniteAnimationSpec<T> = tween(durationMillis = 850, easing = Standard)

    /** Idle breathing curve: gentle two-state idle. */
    fun <T> breath(periodMs: Int = 850): InfiniteRepeatableSpec<T> =
        infiniteRepeatable(
            animation = tween(durationMillis = periodMs, easing = Standard),
            repeatMode = RepeatMode.Reverse,
        )
}
