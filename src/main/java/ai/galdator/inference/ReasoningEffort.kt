package ai.galdator.inference

import ai.galdator.providers.Provider
import java.util.Collections
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * How hard the user wants the model to think on a send. [FAST] asks with the model's lightest
 * reasoning; [THINK_HARDER] asks with the heaviest the model offers.
 */
enum class ReasoningEffort {
    FAST, THINK_HARDER;

    companion object {
        /** What a fresh conversation starts on. */
        val CHAT_DEFAULT = FAST

        /** The output token budget for a think-harder send. */
        const val THINK_HARDER_OUTPUT_TOKENS = 8192

        /**
         * Whether "Think a little harder" can do anything in this conversation at all: not for a
         * control without reasoning, and not for a provider that has refused the fields.
         */
        fun canThinkHarder(control: ReasoningControl, provider: Provider): Boolean =
            control != ReasoningControl.None && refusalKey(provider) !in refused

        /**
         * What was sent, read from the given fields: the value part of [sentLevel], or null when
         * no reasoning field is present.
         */
        fun sentValue(fields: Map<String, kotlinx.serialization.json.JsonElement>?): String? =
            sentLevel(fields?.let {
                // The fields are wrapped as a body so one parser serves both. The value is what
                // follows the first space, so "effort high" gives "high" and "thinking on" gives
                // "on".
                kotlinx.serialization.json.JsonObject(it).toString()
            })?.substringAfter(' ')

        /**
         * The reasoning setting carried by a request body, as one short line ("effort high",
         * "thinking on"), or null when the body carries none or cannot be parsed.
         */
        fun sentLevel(bodyJson: String?): String? = runCatching {
            val body = bodyJson ?: return@runCatching null
            // Malformed JSON throws here, and runCatching turns that into null.
            val json = kotlinx.serialization.json.Json.parseToJsonElement(body)
            // A body that is an array or a bare value carries no setting. Fields are tried in this
            // order: reasoning_effort, then reasoning.effort, then enable_thinking.
            val obj = json as? kotlinx.serialization.json.JsonObject ?: return@runCatching null
            (obj["reasoning_effort"] as? kotlinx.serialization.json.JsonPrimitive)
                ?.content?.let { return@runCatching "effort $it" }
            ((obj["reasoning"] as? kotlinx.serialization.json.JsonObject)?.get("effort")
                ?.let { it as? kotlinx.serialization.json.JsonPrimitive })
                ?.content?.let { return@runCatching "effort $it" }
            ((obj["chat_template_kwargs"] as? kotlinx.serialization.json.JsonObject)
                ?.get("enable_thinking") as? kotlinx.serialization.json.JsonPrimitive)
                ?.content?.toBooleanStrictOrNull()?.let {
                    // Only a literal true or false counts. Any other enable_thinking value falls
                    // through to null.
                    return@runCatching if (it) "thinking on" else "thinking off"
                }
            null
        }.getOrNull()

        // Keyed by the serving host and the model name, so a refusal by one provider does not
        // silence another.
        private fun refusalKey(provider: Provider): String = ReasoningLevel.key(provider)

        /**
         * Whether a provider's answer to the fields was a refusal: a 400 whose body mentions one
         * of the reasoning fields.
         */
        fun isRefusal(status: Int, body: String?): Boolean {
            if (status != 400) return false
            val text = (body ?: "").lowercase()
            // Underscores, dots and spaces are stripped, so "reasoning_effort", "reasoning.effort"
            // and "Reasoning Effort" all match "reasoningeffort". A null body is never a refusal.
            val squished = text.replace("_", "").replace(".", "").replace(" ", "")
            return squished.contains("reasoningeffort") ||
                squished.contains("chattemplatekwargs") ||
                squished.contains("enablethinking")
        }

        /**
         * The refusal holds for that host and model until forgetRefusals, which clears every
         * provider at once.
         */
        fun noteRefused(provider: Provider) { refused += refusalKey(provider) }
        fun wasRefused(provider: Provider): Boolean = refusalKey(provider) in refused
        fun forgetRefusals() { refused.clear() }

        // Never persisted: refusals last only as long as the process.
        private val refused: MutableSet<String> = Collections.synchronizedSet(HashSet())
    }

    /** An effort together with the provider it is sent to. */
    data class For(val effort: ReasoningEffort, val provider: Provider) {
        /**
         * For is nested, not inner, so with(effort) supplies the enum receiver that the
         * one-argument overload needs.
         */
        fun bodyFields(): Map<String, kotlinx.serialization.json.JsonElement>? =
            with(effort) { bodyFields(provider) }
    }

    fun bodyFields(provider: Provider): Map<String, kotlinx.serialization.json.JsonElement>? =
        bodyFields(provider, ReasoningLevel.chosen(provider))

    /**
     * The extra JSON fields one send carries for this effort, or null when nothing is sent:
     * for apple-on-device, a control without reasoning, or a provider that refused the fields.
     */
    fun bodyFields(
        provider: Provider,
        chosen: String?,
    ): Map<String, kotlinx.serialization.json.JsonElement>? {
        // This is checked first so a refused provider gets no fields at all, not even max_tokens.
        if (refusalKey(provider) in refused) return null
        val needsRoom = this == ReasoningEffort.THINK_HARDER
        val control = ReasoningControl.current(provider)
        // A chosen level that is not on this control's menu becomes null. An Effort control given
        // "xhigh" therefore sends "low" on a fast send and "high" on a think-harder send.
        val level = ReasoningLevel.usable(chosen, control)
        val value = ReasoningLevel.sent(this, level)
        // max_tokens is added only on a think-harder send to an Effort control that has a cap.
        return when (control) {
            is ReasoningControl.Effort ->
                mapOf("reasoning_effort" to JsonPrimitive(value)) +
                    if (needsRoom && control.cap != null) mapOf("max_tokens" to JsonPrimitive(control.cap))
                    else emptyMap()
            ReasoningControl.OpenRouter -> mapOf(
                "reasoning" to JsonObject(mapOf("effort" to JsonPrimitive(value)))
            )
            // Thinking is switched on for a think-harder send or when the chosen level is "on";
            // otherwise it is sent as off explicitly.
            ReasoningControl.ThinkingSwitch -> mapOf(
                "chat_template_kwargs" to JsonObject(
                    mapOf("enable_thinking" to JsonPrimitive(
                        needsRoom || level == "on"
                    ))
                )
            )
            // Reasoning on the phone is decided locally, so nothing goes in the body.
            ReasoningControl.OnDevice -> null
            ReasoningControl.None -> null
        }
    }
}
