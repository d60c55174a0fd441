package ai.galdator.app

/** Decides what the moon shows for a lifecycle moment.
 *
 * Pure: callers pass booleans and execute what comes back. */
object TurnNotificationPolicy {

    /**
     * Order matters: in flight beats foreground, and foreground beats any outcome. For example, in
     * flight while in front gives Working, and the outcome is ignored.
     */
    fun notification(
        turnInFlight: Boolean,
        foreground: Boolean,
        outcome: TurnOutcome,
    ): TurnNotification = when {
        // A turn is still running: that takes precedence over everything else.
        turnInFlight -> TurnNotification.Working

        // The app is in front of the person; nothing to post.
        foreground -> TurnNotification.None

        // Finished while the person was away.
        outcome == TurnOutcome.SUCCEEDED -> TurnNotification.Ready

        // Failed while the person was away.
        outcome == TurnOutcome.FAILED -> TurnNotification.Failed

        // A stopped turn was stopped by the person; nothing to report.
        else -> TurnNotification.None
    }

    /** Whether the foreground service should be running: only while a turn is in flight. */
    fun serviceRuns(turnInFlight: Boolean): Boolean = turnInFlight
}
