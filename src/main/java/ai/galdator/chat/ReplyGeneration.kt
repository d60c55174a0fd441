package ai.galdator.chat

/** Identifies one reply generation; generations are ordered by their value. */
@JvmInline
value class ReplyGeneration(val value: Int) : Comparable<ReplyGeneration> {
    /**
     * Compares the raw Int, so ReplyGeneration(2) sorts before ReplyGeneration(7).
     */
    override fun compareTo(other: ReplyGeneration): Int = value.compareTo(other.value)
}
