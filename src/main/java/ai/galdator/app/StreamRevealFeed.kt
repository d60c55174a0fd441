package ai.galdator.app

/**
 * The one way the answer text is fed to a reveal: give it the text, ask what
 * to draw, and ask how long to sleep.
 */
class StreamRevealFeed {
    private var reveal: StreamReveal? = null

    fun arrive(answer: String, origin: StreamReveal.Origin, now: Long) {
        // An empty answer does not start a reveal.
        if (answer.isEmpty() && reveal == null) return
        val current = reveal ?: StreamReveal(origin).also { reveal = it }
        current.arrive(answer, now)
    }

    fun frame(now: Long): StreamReveal.Shown =
        reveal?.frame(now) ?: StreamReveal.Shown(0)

    fun waitMs(now: Long): Long = reveal?.waitMs(now) ?: 0L
}
