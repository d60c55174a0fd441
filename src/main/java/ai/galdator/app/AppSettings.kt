/*
 * Wraps a Prefs store in typed properties. Each getter reads one key and falls back to a default
 * when the key is absent or its value isn't recognised. Each setter writes the key back. The four
 * appearance setters also increment appearanceChanges, so collectors of that flow see every
 * change. Reasoning levels for all providers live as one JSON object string under
 * "reasoningLevels", which is read and rewritten whole on every change. Construction runs the
 * system-prompt migration before any property can be read.
 */
package ai.galdator.app

import ai.galdator.inference.ReasoningLevel
import ai.galdator.providers.Provider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class AppSettings(private val prefs: Prefs, private val log: (String) -> Unit = {}) {
    /** Bumped whenever a tint, font design, font size or font width preference changes. */
    val appearanceChanges = MutableStateFlow(0)
    // Runs during construction, so the first read of systemPrompt already sees the migrated value
    // and the stored version.
    init { migrateSystemPromptIfNeeded() }

    // An empty stored string is returned as is; only a missing key yields DEFAULT_SYSTEM_PROMPT.
    var systemPrompt: String
        get() = prefs.getString("systemPrompt") ?: DEFAULT_SYSTEM_PROMPT
        set(v) = prefs.putString("systemPrompt", v)

    // Written lowercased but matched ignoring case, so "orange" and "ORANGE" both decode to
    // ORANGE. An unknown string also falls back to ORANGE.
    var appTintColor: AppTintColor
        get() = prefs.getString("appTintColor")?.let { v ->
            AppTintColor.entries.find { it.name.equals(v, ignoreCase = true) }
        } ?: AppTintColor.ORANGE
        set(v) { prefs.putString("appTintColor", v.name.lowercase()); appearanceChanges.value++ }

    var appFontDesign: AppFontDesign
        get() = prefs.getString("appFontDesign")?.let { v ->
            AppFontDesign.entries.find { it.name.equals(v, ignoreCase = true) }
        } ?: AppFontDesign.STANDARD
        set(v) { prefs.putString("appFontDesign", v.name.lowercase()); appearanceChanges.value++ }

    // Matches on stored rather than name, so "large" decodes to SYSTEM. SYSTEM is also the
    // fallback for a missing or unknown value.
    var appFontSize: AppFontSize
        get() = prefs.getString("appFontSize")?.let { v ->
            AppFontSize.entries.find { it.stored.equals(v, ignoreCase = true) }
        } ?: AppFontSize.SYSTEM
        set(v) { prefs.putString("appFontSize", v.stored); appearanceChanges.value++ }

    var appFontWidth: AppFontWidth
        get() = prefs.getString("appFontWidth")?.let { v ->
            AppFontWidth.entries.find { it.name.equals(v, ignoreCase = true) }
        } ?: AppFontWidth.STANDARD
        set(v) { prefs.putString("appFontWidth", v.name.lowercase()); appearanceChanges.value++ }

    var shouldPlayHaptics: Boolean
        get() = prefs.getBoolean("shouldPlayHaptics") ?: true
        set(v) = prefs.putBoolean("shouldPlayHaptics", v)

    var numberOfVisits: Int
        get() = prefs.getInt("numberOfVisits") ?: 0
        set(v) = prefs.putInt("numberOfVisits", v)

    var numberOfVisitsOfLastRequest: Int
        get() = prefs.getInt("numberOfVisitsOfLastRequest") ?: 0
        set(v) = prefs.putInt("numberOfVisitsOfLastRequest", v)

    // Gates both groundingAPIKey and searchKeyTurnedOff.
    var braveGroundingEnabled: Boolean
        get() = prefs.getBoolean("braveGroundingEnabled") ?: false
        set(v) = prefs.putBoolean("braveGroundingEnabled", v)

    // While false, chosenReasoningLevel returns null even if a level is stored.
    var developerModeEnabled: Boolean
        get() = prefs.getBoolean("developerModeEnabled") ?: false
        set(v) = prefs.putBoolean("developerModeEnabled", v)

    /** Raw stored reasoning level for [provider] — ignores developer-mode gate. */
    fun storedReasoningLevel(provider: Provider): String? =
        reasoningLevels()[ReasoningLevel.key(provider)]

    /**
     * The reasoning level chosen for [provider]. `null` always when
     * developer mode is off.
     */
    fun chosenReasoningLevel(provider: Provider): String? =
        if (developerModeEnabled) storedReasoningLevel(provider) else null

    // Does a read-modify-write of the whole map. For example, stored {"a":"high"} plus level "low"
    // for key "b" becomes {"a":"high","b":"low"}. If the stored JSON can't be parsed, the read
    // yields an empty map, so only this entry is written.
    fun setReasoningLevel(level: String?, provider: Provider) {
        val merged = reasoningLevels().toMutableMap()
        if (level == null) merged.remove(ReasoningLevel.key(provider))
        else merged[ReasoningLevel.key(provider)] = level
        prefs.putString(
            "reasoningLevels",
            JsonObject(merged.mapValues { JsonPrimitive(it.value) }).toString(),
        )
    }

    // runCatching turns bad JSON, a non-object root or a non-primitive value into an empty map.
    // The inner return leaves the whole function, because runCatching is inline. For example,
    // '{"k":"high"}' gives {k=high}.
    private fun reasoningLevels(): Map<String, String> {
        return runCatching {
            val raw = prefs.getString("reasoningLevels") ?: return emptyMap()
            (Json.parseToJsonElement(raw) as JsonObject).mapValues { (it.value as JsonPrimitive).content }
        }.getOrDefault(emptyMap())
    }

    // The += goes through the property, reading and then writing prefs. The log then shows the new
    // count, so 4 becomes 5 and it logs "App visits: 5".
    fun incrementNumberOfVisits() {
        numberOfVisits += 1
        log("App visits: $numberOfVisits")
    }

    // Returns null while grounding is off. Otherwise the key is trimmed, and an empty result
    // becomes null: "  abc " gives "abc", and "   " or null gives null.
    fun groundingAPIKey(storedKey: String?): String? {
        if (!braveGroundingEnabled) return null
        val key = storedKey?.trim().orEmpty()
        return key.ifEmpty { null }
    }

    // True only when grounding is disabled while a key is still stored.
    fun searchKeyTurnedOff(hasStoredKey: Boolean): Boolean =
        !braveGroundingEnabled && hasStoredKey

    companion object {
        /**
         * Compared with the stored "systemPromptVersion". Raising this reruns the migration once
         * on the next construction.
         */
        private const val SYSTEM_PROMPT_VERSION = 4
        const val DEFAULT_SYSTEM_PROMPT =
            "Today's date is {{date}}.\n\n" +
            "You are a knowledgeable, direct AI assistant. " +
            "Your primary commitment is to accuracy and truth. " +
            "Be maximally truthful and do not follow popular narratives uncritically — always examine claims on their merits. " +
            "Never invent or improvise information; if you don't know something, say so clearly. " +
            "For controversial topics, present perspectives from multiple viewpoints without taking sides. " +
            "When there is scientific consensus, state it. " +
            "Prefer concise, substantive responses. " +
            "Do not add unsolicited disclaimers or moralizing. " +
            "When presenting structured data, prefer prose or bullet lists over markdown tables unless the user explicitly asks for a table."

        /** Earlier default prompts that get replaced by the current default on migration. */
        private val knownDefaults = setOf(
            "you are a helpful assistant",
            "The current date and time is {{datetime}}.\n\n" +
            "You are a knowledgeable, direct AI assistant. " +
            "Your primary commitment is to accuracy and truth. " +
            "Be maximally truthful and do not follow popular narratives uncritically — always examine claims on their merits. " +
            "Never invent or improvise information; if you don't know something, say so clearly. " +
            "For controversial topics, present perspectives from multiple viewpoints without taking sides. " +
            "When there is scientific consensus, state it. " +
            "Prefer concise, substantive responses. " +
            "Do not add unsolicited disclaimers or moralizing.",
            "The current date and time is {{datetime}}.\n\n" +
            "You are a knowledgeable, direct AI assistant. " +
            "Your primary commitment is to accuracy and truth. " +
            "Be maximally truthful and do not follow popular narratives uncritically — always examine claims on their merits. " +
            "Never invent or improvise information; if you don't know something, say so clearly. " +
            "For controversial topics, present perspectives from multiple viewpoints without taking sides. " +
            "When there is scientific consensus, state it. " +
            "Prefer concise, substantive responses. " +
            "Do not add unsolicited disclaimers or moralizing. " +
            "When presenting structured data, prefer prose or bullet lists over markdown tables unless the user explicitly asks for a table.",
        )
    }

    // A missing version counts as 0. Versions 0 to 2 always get the new default. Version 3 keeps a
    // custom prompt and replaces only an empty one or an exact match in knownDefaults. For
    // example, version 3 with "Be brief" keeps "Be brief" and is then marked 4.
    private fun migrateSystemPromptIfNeeded() {
        val stored = prefs.getInt("systemPromptVersion") ?: 0
        if (stored >= SYSTEM_PROMPT_VERSION) return
        val current = prefs.getString("systemPrompt") ?: ""
        if (stored <= 2 || current in knownDefaults || current.isEmpty())
            prefs.putString("systemPrompt", DEFAULT_SYSTEM_PROMPT)
        // Written even when the prompt was kept, so a custom prompt is not checked again until the
        // version rises.
        prefs.putInt("systemPromptVersion", SYSTEM_PROMPT_VERSION)
    }
}
