package ai.galdator.app

/**
 * How far a conversation has been dragged open.
 */
internal enum class SwipeSlot { CLOSED, OPEN, FULL }
