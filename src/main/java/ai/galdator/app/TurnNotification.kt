package ai.galdator.app

/**
 * What the moon should show, as a value. Kept apart from the notification
 * builders so the rules can be read, and tested, without Android in the way.
 */
sealed interface TurnNotification {

    /** A reply is being written while you are away. */
    data object Working : TurnNotification {
        /**
         * Text of the ongoing notification the foreground service shows while a turn runs.
         */
        const val title = "thinking…"
        const val body = "answering. you can leave the app."
    }

    /** A finished reply. */
    data object Ready : TurnNotification {
        /**
         * No body: a ready result shows its title only.
         */
        const val title = "your answer is ready"
    }

    /** The turn failed rather than answering. */
    data object Failed : TurnNotification {
        /**
         * Unlike Ready, Failed has a body pointing to the reason.
         */
        const val title = "that turn didn't finish"
        const val body = "open to see why"
    }

    /** Nothing to show. */
    data object None : TurnNotification
}
