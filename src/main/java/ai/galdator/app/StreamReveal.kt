package ai.galdator.app

/**
 * Reveals the reply a little at a time instead of showing each chunk the
 * moment it arrives.
 *
 * All of the timing lives here, as a function of "what has arrived" and "what
 * time it is", so the screen holds no state machine of its own. The rules
 * interact: a complete paragraph is shown whole and fades in, an open one is
 * revealed step by step once its hold is over, a finished answer skips both,
 * and a stalled stream still shows what exists.
 *
 * The caller asks [frame] what to draw, then sleeps for at least [waitMs], and
 * calls [arrive] whenever more text comes in.
 */
class StreamReveal(origin: Origin = Origin.CLOUD) {

    companion object {
        /**
         * How long each paragraph after the first is held, measured from when
         * it first arrived, before it starts to appear.
         */
        const val HOLD_MS = 600L
        /** Before the FIRST paragraph of a cloud reply the wait is shorter. */
        const val FIRST_HOLD_MS = 250L
        /** The first paragraph of a local reply is shown as it arrives. */
        const val ON_DEVICE_FIRST_HOLD_MS = 0L

        /**
         * The reveal moves toward the end of the arrived text by (what is left)
         * / DIVISOR each step, rounded up, so it slows down as it catches up
         * instead of running at a fixed character rate.
         */
        const val DIVISOR = 9

        /**
         * How long the reveal holds back a half-arrived last word before it
         * shows it anyway, so a stalled stream still shows everything that has
         * arrived.
         */
        const val PARTIAL_WAIT_MS = 300L

        /** How long a paragraph that is revealed whole keeps fading in. */
        const val FADE_MS = 300L
        /** One reveal step per frame at 60 Hz. */
        const val STEP_MS = 1000.0 / 60
    }

    /**
     * What a frame should draw: the first [length] characters, of which the
     * part from [fadeFrom] on is still fading in since [fadeStartedAtMs]. A
     * finished answer never fades, so "no fade" is a value rather than a
     * special case the consumer checks.
     */
    data class Shown(
        val length: Int,
        val fadeFrom: Int? = null,
        val fadeStartedAtMs: Long? = null,
    )

    /** Where the shown text comes from. A local reply has no hold before its
     * first paragraph. */
    enum class Origin {
        CLOUD,
        ON_DEVICE,
    }

    /** Hold before the first paragraph, chosen by the origin. */
    private val firstHoldMs = if (origin == Origin.ON_DEVICE) ON_DEVICE_FIRST_HOLD_MS else FIRST_HOLD_MS

    /** Everything the text has so far. */
    private var arrived = ""
    /** How much of it has been revealed. */
    private var shown = 0

    /** When each paragraph, keyed by its start, first arrived. */
    private val firstArrivalAt = HashMap<Int, Long>()
    /** The reveal is waiting for the next character until at least this time. */
    private var holdUntil: Long? = null

    /** Where the paragraph that is fading in starts. */
    private var fadeFrom: Int? = null
    /** When that fade started. */
    private var fadeStartedAt: Long? = null
    /**
     * When the reveal was last advanced, in whole steps of [STEP_MS]. Resuming
     * after a hold is not time that passed, so the count starts again.
     */
    private var lastStepAt: Double? = null
    /** Whether the last frame could not advance past a half-arrived word at
     * the end of the text. */
    private var stuckOnPartial = false

    /** Whether [finish] has been called -- the answer has finished arriving. */
    private var finished = false

    /**
     * Receive the whole text the reply has so far. Text that does not extend
     * what arrived before replaces it.
     */
    fun arrive(text: String, now: Long) {
        if (text.length < arrived.length || !text.startsWith(arrived)) {
            // A genuine shrink is a stream replaced, not one extended. Do not
            // keep showing text that is no longer the reply.
            shown = minOf(shown, commonPrefix(arrived, text))
        }
        arrived = text
        for (p in paragraphs(text)) {
            if (p.end > p.start) firstArrivalAt.putIfAbsent(p.start, now)
        }
    }

    /** Marks the answer as complete and reveals all of it. */
    fun finish() {
        finished = true
        shown = arrived.length
    }

    /**
     * What to draw at [now]. Complete paragraphs are shown whole; the open
     * paragraph at the end is revealed step by step once its hold is over.
     */
    fun frame(now: Long): Shown {
        holdUntil = null
        stuckOnPartial = false
        if (finished) {
            // A finished answer is shown whole, without a fade.
            return Shown(length = arrived.length)
        }
        // Move through the arrived text one paragraph at a time.
        for (p in paragraphs(arrived)) {
            if (shown >= p.end) continue
            val firstArrived = firstArrivalAt[p.start] ?: now
            val hold = holdMs(p.start)
            if (p.complete) {
                // A complete paragraph is shown whole. It fades in only when
                // it is revealed from its start while still inside its hold.
                if (shown <= p.start && now - firstArrived <= hold) {
                    fadeFrom = p.start
                    fadeStartedAt = now
                }
                shown = p.end
                continue
            }
            if (now - firstArrived >= hold) {
                if (shown < p.start) shown = p.start
                // One step per elapsed frame; the first frame after a hold
                // takes a single step.
                val last = lastStepAt
                var steps: Int
                if (last == null) {
                    lastStepAt = now.toDouble()
                    steps = 1
                } else {
                    steps = ((now - last) / STEP_MS).toInt()
                    if (steps > 0) lastStepAt = last + steps * STEP_MS
                }
                while (steps-- > 0 && shown < arrived.length) {
                    val lead = arrived.length - shown
                    val backlog = (lead + (DIVISOR - 1)) / DIVISOR
                    val step = snap(shown + backlog, now)
                    if (step == shown) {
                        // There is text here, but only part of its last word.
                        stuckOnPartial = true
                        break
                    }
                    shown = step
                }
            } else {
                // Held: nothing of this paragraph is revealed until its hold
                // is over.
                lastStepAt = null
                holdUntil = firstArrived + hold
            }
            break
        }
        // Drop the fade once it has run for FADE_MS.
        val fs = fadeStartedAt
        if (fs == null || now - fs >= FADE_MS) { fadeFrom = null; fadeStartedAt = null }
        return Shown(shown, fadeFrom, fadeStartedAt)
    }

    /**
     * How long to sleep before the next frame is worth drawing, from [now].
     * Zero when the next frame should be drawn at once; otherwise until the
     * hold ends, or else until the wait on a half-word ends, or else until the
     * fade ends.
     */
    fun waitMs(now: Long): Long {
        holdUntil?.let { return maxOf(1L, it - now) }
        val f = fadeStartedAt
        // Waiting for the rest of a half-word is bounded by the clock, so a
        // reply that ends on a word with no trailing space still shows it.
        if (stuckOnPartial) partialSince?.let { since ->
            return (since + PARTIAL_WAIT_MS - now).coerceAtLeast(1L)
        }
        // Once everything is shown, wake again when the fade has finished.
        if (shown >= arrived.length) f?.let {
            return (it + FADE_MS - now).coerceAtLeast(1L)
        }
        return 0
    }

    /**
     * How far to reveal, never into the middle of a word, and never held back
     * for longer than [PARTIAL_WAIT_MS] if nothing further arrives.
     */
    private fun snap(at: Int, now: Long): Int {
        var target = minOf(at, arrived.length)
        while (target < arrived.length && !arrived[target].isWhitespace()) target++
        if (target < arrived.length) {
            partialSince = null
            return target
        }
        val since = partialSince
        if (since == null) partialSince = now
        val waited = now - partialSince!!
        // Out of patience: show right up to the arrived end, even inside a
        // half-typed word.
        if (waited >= PARTIAL_WAIT_MS) return arrived.length
        val back = arrived.indexOfLast { it.isWhitespace() }
        return maxOf(shown, if (back < 0) 0 else back)
    }
    /** When the reveal first ran into a half-arrived word at the end. */
    private var partialSince: Long? = null

    /** How long the paragraph beginning at [paragraphStart] is held, measured
     * from when it first arrived. */
    private fun holdMs(paragraphStart: Int): Long =
        if (paragraphStart == 0) firstHoldMs else HOLD_MS

    /**
     * Splits the text into paragraphs at blank lines outside code fences. Each
     * closed paragraph includes its blank line; whatever follows the last one
     * is open.
     */
    private fun paragraphs(text: String): List<Para> {
        val out = ArrayList<Para>()
        var start = 0
        var lineStart = 0
        var inFence = false
        var i = 0
        while (i <= text.length) {
            if (i == text.length || text[i] == '\n') {
                val line = text.substring(lineStart, i)
                val fence = line.trimStart(*charArrayOf()).take(3)
                if (fence == "```" || fence == "~~~") inFence = !inFence
                val blank = line.isBlank()
                if (!inFence && blank && i < text.length && lineStart > start) {
                    val end = i + 1
                    out += Para(start, end, complete = true)
                    start = end
                }
                lineStart = i + 1
            }
            i++
        }
        if (start < text.length) out += Para(start, text.length, complete = false)
        return out
    }

    private fun commonPrefix(a: String, b: String): Int {
        var i = 0
        while (i < a.length && i < b.length && a[i] == b[i]) i++
        return i
    }

    private data class Para(val start: Int, val end: Int, val complete: Boolean)
}
