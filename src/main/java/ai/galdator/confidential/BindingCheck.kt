package ai.galdator.confidential

sealed interface BindingCheck {
    data class Verified(
        val detail: String,
    ) : BindingCheck

    /**
     * The binding could be neither confirmed nor refuted. Strictly weaker than [Verified].
     */
    data class Inconclusive(val reason: String) : BindingCheck

    /**
     * Kept separate from Inconclusive, which means neither confirmed nor refuted.
     */
    data class Failed(val reason: String) : BindingCheck
}
