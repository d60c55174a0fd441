package ai.galdator.providers

// Memory rules for running an image model on the phone: the ceiling, the
// verdict for a run, and the step down to a smaller model.
object PhoneImageMemory {

    // MB left to the system when deriving the ceiling from total memory.
    const val SYSTEM_RESERVE_MB: Int = 3000

    // The usable ceiling: total memory minus the reserve, or the highest
    // amount seen in use if that is larger; never below 0.
    fun ceilingMB(totalMB: Int, highestSeenMB: Int, reserveMB: Int = SYSTEM_RESERVE_MB): Int =
        maxOf(totalMB - reserveMB, highestSeenMB).coerceAtLeast(0)

    // RUN: fits now. NOW: fits the ceiling but not the memory free at the
    // moment. PERMANENT: above the ceiling, or killed before.
    enum class Verdict { RUN, NOW, PERMANENT }

    /**
     * killedBefore outranks free memory, so a killed model stays PERMANENT. Example: need 4000,
     * ceiling 5000, available 3000 gives NOW.
     */
    fun verdict(needMB: Int, ceilingMB: Int, availableMB: Int, killedBefore: Boolean): Verdict =
        if (killedBefore || ceilingMB < needMB) Verdict.PERMANENT
        else if (availableMB < needMB) Verdict.NOW
        else Verdict.RUN

    /**
     * Inclusive: need 3000 plus headroom 500 fits a ceiling of exactly 3500.
     */
    fun fits(needMB: Int, headroomMB: Int, ceilingMB: Int): Boolean =
        needMB + headroomMB <= ceilingMB

    // The largest catalog entry before the current one that still fits —
    // null means there is nowhere smaller to go.
    fun smallerModel(
        catalog: List<LocalModel>,
        current: LocalModel,
        fits: (LocalModel) -> Boolean,
    ): LocalModel? =
        catalog.takeWhile { it.id != current.id }
            .lastOrNull(fits)
}
