package ai.galdator.app

/**
 * How far a conversation has been dragged open.
 */
private enum class SwipeSlot { CLOSED, OPEN, FULL }
