package ai.galdator.app

import ai.galdator.inference.ReasoningLevel

/**
 * The reasoning-level setting chat needs for ONE conversation, nothing more.
 *
 * [stored] reads the current pick and [pick] writes a new one: the closures are the whole contract.
 */
internal class ReasoningChoice(
    /**
     * The level ladder the row is built from.
     */
    val setup: ReasoningLevel.Setup,
    val stored: () -> String?,
    val pick: (String?) -> Unit,
)
