package ai.galdator.inference

import ai.galdator.providers.Provider
import java.net.URI

/**
 * Which reasoning level a send asks the server for, per provider, and the settings row that
 * picks it.
 */
object ReasoningLevel {
    /** Answers which level the user chose for a provider; the default answers null. */
    @Volatile
    var chooser: (Provider) -> String? = { null }

    /** The row's title. */
    const val TITLE = "reasoning"

    // What the row shows once the provider has refused the setting.
    const val REFUSED_VALUE = "model's default"

    /** The footnote under the level menu. */
    const val LEVELS_FOOTER =
        "higher levels think longer before answering, so replies take longer and can cost more."

    private const val LOW = "low"

    /**
     * chooser is volatile, so a replacement set on one thread is seen by sends on another.
     */
    fun chosen(provider: Provider): String? = chooser(provider)

    /** The levels the user may choose from for this control, lowest to highest. */
    fun menu(control: ReasoningControl, offered: List<String>): List<String> = when (control) {
        is ReasoningControl.Effort -> listOf("low", "medium", "high")
        // The offered levels when there are any, always including "low"; the three standard
        // levels otherwise.
        ReasoningControl.OpenRouter -> when {
            // "low" is kept on the menu because it is this control's default level.
            offered.isEmpty() -> listOf("low", "medium", "high")
            "low" in offered -> offered
            else -> offered + "low"
        }
        ReasoningControl.ThinkingSwitch, ReasoningControl.OnDevice -> listOf("off", "on")
        ReasoningControl.None -> emptyList()
    }

    /**
     * None also gets "low", but its menu is empty, so no row ever shows it.
     */
    fun defaultLevel(control: ReasoningControl): String = when (control) {
        ReasoningControl.ThinkingSwitch, ReasoningControl.OnDevice -> "off"
        is ReasoningControl.Effort, ReasoningControl.OpenRouter, ReasoningControl.None -> LOW
    }

    /** A provider's identity: the lowercased host of its serving address and its model name. */
    fun key(provider: Provider): String =
        "${provider.openAIBaseUrl?.let {
            runCatching { URI(it).host }.getOrNull()?.lowercase()
        }.orEmpty()}|${provider.model}"

    // Known effort names, lowest to highest.
    private val order = listOf("none", "minimal", "low", "medium", "high", "xhigh")

    /**
     * The level actually sent: the chosen one (or "low") for a fast send; for a think-harder
     * send, "high" unless the chosen level ranks above it.
     */
    fun sent(effort: ReasoningEffort, chosen: String?): String {
        if (effort != ReasoningEffort.THINK_HARDER) return chosen ?: LOW
        val floor = order.indexOf("high")
        // A null or unknown level ranks -1, below every known one.
        val level = chosen?.let { order.indexOf(it) } ?: -1
        // "high" sits at index 4. "xhigh" (5) is sent as is, while "medium" (3) or an unknown name
        // is raised to "high". level can only exceed floor when chosen is non-null, so the !! does
        // not throw.
        return if (level > floor) chosen!! else order[floor]
    }

    /** Whether an on-device round thinks: for a think-harder send, or when the level is "on". */
    fun thinksOnDevice(effort: ReasoningEffort, chosen: String?): Boolean =
        effort == ReasoningEffort.THINK_HARDER || chosen == "on"

    /**
     * The chosen level if this control's menu offers it, null otherwise. Any level passes for
     * OpenRouter.
     */
    fun usable(chosen: String?, control: ReasoningControl): String? {
        chosen ?: return null
        // For OpenRouter the list holds only the chosen level itself, so any non-null string
        // passes. For None the menu is empty, so nothing passes.
        val offered = if (control == ReasoningControl.OpenRouter) listOf(chosen)
            else menu(control, emptyList())
        return chosen.takeIf { it in offered }
    }

    fun refusedFooter(level: String): String =
        "the server refused $level, so galdator leaves the setting out and this model uses its own default for now."

    /** The settings row for the reasoning level. */
    data class Row(val levels: List<String>, val defaultLevel: String, val refused: Boolean) {
        fun label(level: String): String = if (level == defaultLevel) "$level (default)" else level

        /** The stored level if it is on the menu, the default otherwise. */
        fun value(stored: String?): String = stored?.takeIf { it in levels } ?: defaultLevel

        fun shown(stored: String?): String = if (refused) ReasoningLevel.REFUSED_VALUE else value(stored)

        /**
         * The footer names the row's current level: the stored one if it is on the menu, the
         * default otherwise.
         */
        fun footer(stored: String?): String? =
            if (refused) ReasoningLevel.refusedFooter(value(stored)) else null

        companion object {
            /** The row, only in developer mode and only when the menu has levels. */
            fun of(setup: Setup?, developerMode: Boolean, offered: List<String>): Row? {
                if (!developerMode || setup == null) return null
                val levels = ReasoningLevel.menu(setup.control, offered)
                if (levels.isEmpty()) return null
                // refused is read from the in-process set, so after a restart the row shows as not
                // refused again.
                return Row(
                    levels,
                    ReasoningLevel.defaultLevel(setup.control),
                    ReasoningEffort.wasRefused(setup.provider),
                )
            }
        }
    }

    data class Setup(val provider: Provider, val control: ReasoningControl)
}
