/*
 * Names the preference keys as constant strings, one per setting: haptics, the system prompt and
 * its version, reasoning levels, developer mode, visit counts, tint, font and grounding.
 */
package ai.galdator.app

/**
 * Preference keys.
 */
object UserDefaultsKey {
    const val SHOULD_PLAY_HAPTICS = "shouldPlayHaptics"
    const val SYSTEM_PROMPT = "systemPrompt"
    const val REASONING_LEVELS = "reasoningLevels"
    const val DEVELOPER_MODE_ENABLED = "developerModeEnabled"
    const val NUMBER_OF_VISITS = "numberOfVisits"
    /**
     * A key separate from NUMBER_OF_VISITS, so the two counts are stored apart.
     */
    const val NUMBER_OF_VISITS_OF_LAST_REQUEST = "numberOfVisitsOfLastRequest"
    const val APP_TINT_COLOR = "appTintColor"
    const val APP_FONT_DESIGN = "appFontDesign"
    const val APP_FONT_SIZE = "appFontSize"
    const val APP_FONT_WIDTH = "appFontWidth"

    const val BRAVE_GROUNDING_ENABLED = "braveGroundingEnabled"

    const val SYSTEM_PROMPT_VERSION = "systemPromptVersion"
}
