package ai.galdator.app

/**
 * A finished reply's fade-in. [suffix] is the animated tail's length, [key] its identity
 * across recompositions.
 */
data class RevealFade(val suffix: Int, val key: Long)
