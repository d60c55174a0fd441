package ai.galdator.app

/** Transition direction for a screen swap. */
enum class PageSwap { PUSH, POP, SWAP }
