package ai.galdator.app

/**
 * The Trust screen's stacked zones (rungs): everyday (1), expert (2).
 */
enum class TrustRung(val label: String) {
    /**
     * Declaration order matters: ordinal plus one is the rung number.
     */
    EVERYDAY("everyday"), EXPERT("expert");

    /** Proof cards' "view" links show only on expert. */
    val showsLinks get() = this == EXPERT

    /** Proof cards' value pills show only on expert. */
    val showsValues get() = this == EXPERT
}
