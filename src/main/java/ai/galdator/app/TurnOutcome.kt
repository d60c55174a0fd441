package ai.galdator.app

/** How one turn ended. */
enum class TurnOutcome { SUCCEEDED, FAILED, STOPPED }
