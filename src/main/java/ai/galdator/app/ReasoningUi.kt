package ai.galdator.app

import ai.galdator.inference.ReasoningLevel

/**
 * How the reasoning-level setting reads on screen: the level shown in the chip, the thread's reasoning bar, and the picker's levels and footer.
 *
 * Built on top of [ReasoningLevel.Row], against whatever ladder the model offers.
 */
internal data class ReasoningUi(
    /** The level shown in the reasoning chip. Null when there is no reasoning row or the row is refused. */
    val chipLevel: String?,
    /** The thread's reasoning bar; null when there is no reasoning row. */
    val bar: Bar?,
    /** Every level on the row's ladder, in order, plus whether it is the one in effect and whether it may be picked. */
    val levels: List<Level>,
    /** The explanatory lines a picker shows under [levels] — the row's own footer, if any, then the note that higher levels spend more. */
    val levelsFooter: List<String>,
) {
    /** What the thread's reasoning bar renders: a title, the model's name, and what the reasoning button reads. Where the value goes is [trailing]'s call. */
    data class Bar(val title: String, val model: String, val value: String) {
        /**
         * Where [value] goes: on the title's line when everything fits on one line, otherwise as a subtitle under it.
         */
        fun trailing(oneLineFits: Boolean): Layout = if (oneLineFits) Layout(subtitle = null, value = value) else Layout(subtitle = value, value = null)

        /** Where the bar renders its value — as [subtitle] or as [value], one or the other, never both. */
        data class Layout(val subtitle: String?, val value: String?)
    }

    /** [label] is [level] resolved against the row's own ladder. */
    data class Level(val level: String, val label: String, val picked: Boolean, val enabled: Boolean = true)

    companion object {
        /**
         * For no reasoning row: no chip, no bar, no levels, and the notice keeps only the cost sentence.
         */
        val NONE = ReasoningUi(
            chipLevel = null,
            bar = null,
            levels = emptyList(),
            levelsFooter = listOf("higher levels think longer before answering, so replies take longer and can cost more."),
        )

        /**
         * A refused row shows no chip, disables every level, and the bar reads "model's default".
         *
         * @param setup which ladder [offered] was drawn from — passed through to [ReasoningLevel.Row.of].
         * @param developerMode the gate passed through to [ReasoningLevel.Row.of].
         * @param stored the conversation's own reasoning pick.
         * @param offered the level ladder the model offers.
         * @param modelName the name shown on the bar.
         */
        fun of(setup: ReasoningLevel.Setup?, developerMode: Boolean, stored: String?, offered: List<String>, modelName: String): ReasoningUi {
            // Without a row there is nothing to resolve: the result is NONE, which keeps only the
            // cost sentence in the footer.
            val row = ReasoningLevel.Row.of(setup, developerMode, offered) ?: return NONE
            // Resolved even when the row is refused; it then goes unused, since the chip, bar and
            // picks all ignore it.
            val level = row.value(stored)
            // A refused row blanks the chip and, below, leaves every level unpicked and disabled,
            // so no level appears to be in effect while the row is refused.
            val respected = if (row.refused) null else level
            // The row's footer can be null; listOfNotNull drops it, so the cost sentence is always
            // present and always last.
            return ReasoningUi(
                chipLevel = respected,
                bar = Bar("reasoning", modelName, if (row.refused) "model's default" else row.label(level)),
                levels = row.levels.map { Level(it, row.label(it), picked = !row.refused && it == level, enabled = !row.refused) },
                levelsFooter = listOfNotNull(
                    row.footer(stored),
                    "higher levels think longer before answering, so replies take longer and can cost more.",
                ),
            )
        }

        /**
         * The model's features, all of them in developer mode; otherwise without its reasoning entries.
         */
        fun modelInfoFeatures(developerMode: Boolean, features: List<String>): List<String> = if (developerMode) {
            // Developer mode passes the list through unchanged, order and duplicates kept.
            features
        } else {
            // Two spellings: "reasoning" is the feature, "reasoning (...)" lists its levels.
            features.filterNot { it == "reasoning" || it.startsWith("reasoning (") }
        }

        /**
         * The model's parameters, all of them in developer mode; otherwise without its reasoning parameters.
         */
        fun modelInfoParameters(developerMode: Boolean, parameters: List<String>): List<String> = if (developerMode) {
            parameters
        } else {
            // Matching is exact, so only these three names go; a longer name such as
            // "reasoning_tokens" stays visible.
            parameters.filterNot { it == "reasoning" || it == "include_reasoning" || it == "reasoning_effort" }
        }

        /**
         * The offered levels joined with ", " — only in developer mode, and null when none are offered.
         */
        fun modelInfoRow(developerMode: Boolean, offered: List<String>): String? =
            offered.takeIf { developerMode && it.isNotEmpty() }?.joinToString(", ")
    }
}
