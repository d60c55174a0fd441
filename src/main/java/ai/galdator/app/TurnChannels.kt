package ai.galdator.app

/**
 * galdator's whole notification vocabulary: two lanes, and the only place a
 * channel's importance is decided. Pure data.
 */
object TurnChannels {

    /** The foreground-service lane: the chip that says a turn is live.
     * Deliberately quiet: no sound, no vibration, no pop-up. */
    val WORKING = TurnChannel(
        id = "working",
        name = "working",
        description = "while a reply is being generated",
        visibleInStatusBar = true,
        audible = false,
        headsUp = false,
    )

    /** The result lane: it makes a sound and may pop up over the screen. */
    val ANSWERS = TurnChannel(
        id = "replies",
        name = "answers",
        description = "when a reply arrives while you are away",
        visibleInStatusBar = true,
        audible = true,
        headsUp = true,
    )

    /** Created in this order. */
    val ALL = listOf(WORKING, ANSWERS)

    /** Channel ids a previous build created, deleted on upgrade. */
    val RETIRED = listOf("turns", "answers")
}
