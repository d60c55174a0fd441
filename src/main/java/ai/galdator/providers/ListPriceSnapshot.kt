/*
 * Looks up a model's per-million-token input and output list prices in a fixed, in-memory table
 * and turns them into a label through ModelCatalog.priceLabel. Price first maps the API host to a
 * provider key through hosts. It then canonicalises the model id with normalise and joins the two
 * into a "provider/model" key for prices. Both tables are read-only maps built once with the
 * object, so there is no mutable state and no required call order. Any miss at any stage ends the
 * lookup with an empty string rather than null, so callers test for emptiness to detect that no
 * fallback price exists.
 */
package ai.galdator.providers

import java.util.Locale

/**
 * A local list-price fallback for when the provider API does not
 * return a usable price for a model.
 *
 * The snapshot is a curated subset: chat list-price entries
 * (input / output) for the host providers mapped in [hosts]
 * (Anthropic / DeepSeek / Mistral / OpenAI / Google).
 */
object ListPriceSnapshot {

    /** Date of the price snapshot. */
    const val SNAPSHOT_DATE: String = "2026-11-19"

    /** API host to provider key used in [prices]. */
    val hosts: Map<String, String> = mapOf(
        "api.anthropic.com" to "anthropic",
        "api.deepseek.com" to "deepseek",
        "api.mistral.ai" to "mistralai",
        "api.openai.com" to "openai",
        "generativelanguage.googleapis.com" to "google",
    )

    /**
     * Resolve the price label for `modelID` served by `host`.
     * Returns an empty string when the host is null or unknown, or
     * when the model has no entry in the snapshot.
     */
    fun price(host: String?, modelID: String): String {
        // A null host stops here before any other work. Kotlin's argument-free lowercase() does
        // not depend on the default locale, so a mixed-case host such as "API.OpenAI.com" still
        // matches the all-lowercase keys of hosts.
        val hostId = host?.lowercase() ?: return ""
        // This is an exact string lookup with no parsing. A host carrying a scheme, port, path or
        // trailing dot, for example "api.openai.com:443", misses and yields an empty string, as
        // does any host outside the five mapped entries.
        val provider = hosts[hostId] ?: return ""
        // Only the model id is canonicalised. The provider part of the key comes verbatim from
        // hosts, so a new host entry must use exactly the provider prefix already used in prices.
        val canonical = normalise(modelID)
        // The composite key must match the "provider/model" spelling of prices character for
        // character, and the Pair destructures as input price then output price. For example, host
        // "api.anthropic.com" and model "models/Claude-Opus-4-7" give provider "anthropic" and
        // canonical id "claude-opus-4.7". The key "anthropic/claude-opus-4.7" then yields 5.0 and
        // 25.0.
        val (inUsd, outUsd) = prices["$provider/$canonical"] ?: return ""
        // The argument order is input then output, as stored in the Pair. Swapping them would
        // silently invert the label, because both values are plain Doubles.
        return ModelCatalog.priceLabel(inUsd, outUsd)
    }

    /**
     * Lower-case the id, strip a leading `models/` and swap the
     * trailing `-<major>-<minor>` pattern to the dotted version form.
     * `claude-opus-4-7` becomes `claude-opus-4.7`;
     * `claude-sonnet-4-5` becomes `claude-sonnet-4.5`.
     * No-op for ids already using the dotted form.
     */
    private fun normalise(modelID: String): String {
        // Lowercasing happens before removePrefix because removePrefix is case-sensitive. In this
        // order an id sent as "Models/Gemini-2.5-Pro" still loses its prefix and becomes
        // "gemini-2.5-pro". Only a single leading "models/" is removed, and any other path segment
        // is kept.
        val lowered = modelID.lowercase().removePrefix("models/")
        // The pattern is anchored with $, so only a final "-digits-digits" pair is rewritten, and
        // only its second dash becomes a dot. "claude-haiku-4-5" becomes "claude-haiku-4.5".
        // "gemini-2-5-flash" is unchanged because it does not end in digits, and "gpt-5" is
        // unchanged because it has only one numeric group. Ids with no match are returned as the
        // lowercased, prefix-stripped string.
        return lowered.replace(Regex("-(\\d+)-(\\d+)\$")) { match ->
            "-${match.groupValues[1]}.${match.groupValues[2]}"
        }
    }

    /**
     * Price lookup keyed on `"<provider>/<model_id>"`, with a
     * Pair<inputPriceUsd, outputPriceUsd> per 1M tokens.
     *
     * Total: 145 entries across the five mapped host providers.
     */
    val prices: Map<String, Pair<Double, Double>> = mapOf(
        "anthropic/claude-fable-5" to (10.0 to 50.0),
        "anthropic/claude-fable-5.1" to (10.0 to 50.0),
        "anthropic/claude-fable-5.2" to (8.0 to 40.0),
        "anthropic/claude-haiku-4.5" to (1.0 to 5.0),
        "anthropic/claude-haiku-5.5" to (0.1 to 0.5),
        "anthropic/claude-opus-4.1" to (15.0 to 75.0),
        "anthropic/claude-opus-4.5" to (5.0 to 25.0),
        "anthropic/claude-opus-4.6" to (5.0 to 25.0),
        "anthropic/claude-opus-4.7" to (5.0 to 25.0),
        "anthropic/claude-opus-4.8" to (5.0 to 25.0),
        "anthropic/claude-opus-5" to (5.0 to 25.0),
        "anthropic/claude-opus-5.5" to (4.0 to 20.0),
        "anthropic/claude-sonnet-4.5" to (3.0 to 15.0),
        "anthropic/claude-sonnet-4.6" to (3.0 to 15.0),
        "anthropic/claude-sonnet-5" to (2.0 to 10.0),
        "anthropic/claude-sonnet-5.5" to (2.0 to 10.0),
        "deepseek/deepseek-chat" to (0.26 to 1.03),
        "deepseek/deepseek-chat-v3-0324" to (0.29 to 1.14),
        "deepseek/deepseek-chat-v3.1" to (0.25 to 0.95),
        "deepseek/deepseek-r1-0528" to (0.57 to 2.29),
        "deepseek/deepseek-v3.1-terminus" to (0.27 to 1.0),
        "deepseek/deepseek-v3.2" to (0.26 to 0.38),
        "deepseek/deepseek-v3.2-exp" to (0.27 to 0.41),
        "deepseek/deepseek-v4-flash" to (0.09 to 0.18),
        "deepseek/deepseek-v4-flash-0731" to (0.07 to 0.3),
        "deepseek/deepseek-v4-flash-vision-exp" to (0.44 to 1.32),
        "deepseek/deepseek-v4-pro" to (0.9 to 1.5),
        "deepseek/deepseek-v4-pro-0813" to (0.11 to 4.44),
        "deepseek/deepseek-v4.1-flash" to (0.3 to 1.2),
        "deepseek/deepseek-v4.1-flash-1017" to (0.3 to 1.2),
        "google/gemini-2.5-flash" to (0.3 to 2.5),
        "google/gemini-2.5-flash-image" to (0.3 to 2.5),
        "google/gemini-2.5-flash-lite" to (0.1 to 0.4),
        "google/gemini-2.5-pro" to (1.25 to 10.0),
        "google/gemini-2.5-pro-preview" to (1.25 to 10.0),
        "google/gemini-3-flash-preview" to (0.5 to 3.0),
        "google/gemini-3-pro-image" to (2.0 to 12.0),
        "google/gemini-3-pro-image-preview" to (2.0 to 12.0),
        "google/gemini-3.1-flash-image" to (0.5 to 3.0),
        "google/gemini-3.1-flash-image-preview" to (0.5 to 3.0),
        "google/gemini-3.1-flash-lite" to (0.25 to 1.5),
        "google/gemini-3.1-flash-lite-image" to (0.25 to 1.5),
        "google/gemini-3.1-flash-lite-preview" to (0.25 to 1.5),
        "google/gemini-3.1-pro-preview" to (2.0 to 12.0),
        "google/gemini-3.1-pro-preview-customtools" to (2.0 to 12.0),
        "google/gemini-3.5-flash" to (1.5 to 9.0),
        "google/gemini-3.5-flash-lite" to (0.3 to 2.5),
        "google/gemini-3.6-flash" to (0.75 to 3.75),
        "google/gemini-3.7-flash" to (0.75 to 3.75),
        "google/gemini-3.8-flash" to (0.83 to 4.13),
        "google/gemini-4-argon" to (2.0 to 10.0),
        "google/gemini-4-carbon" to (2.0 to 10.0),
        "google/gemini-4-hydrogen" to (1.5 to 7.5),
        "google/gemini-4-neon" to (3.0 to 15.0),
        "google/gemini-nano-banana-2.1" to (1.5 to 7.5),
        "google/gemini-omni-1.1-flash" to (1.5 to 9.0),
        "google/gemini-omni-1.2-flash" to (1.5 to 9.0),
        "google/gemma-2-27b-it" to (0.65 to 0.65),
        "google/gemma-3-12b-it" to (0.05 to 0.15),
        "google/gemma-3-27b-it" to (0.08 to 0.16),
        "google/gemma-3-4b-it" to (0.05 to 0.1),
        "google/gemma-4-26b-a4b-it" to (0.09 to 0.3),
        "google/gemma-4-31b-it" to (0.2 to 0.4),
        "mistralai/codestral-2508" to (0.3 to 0.9),
        "mistralai/devstral-2512" to (0.4 to 2.0),
        "mistralai/ministral-14b-2512" to (0.2 to 0.2),
        "mistralai/ministral-3b-2512" to (0.1 to 0.1),
        "mistralai/ministral-8b-2512" to (0.15 to 0.15),
        "mistralai/mistral-large" to (2.0 to 6.0),
        "mistralai/mistral-large-2407" to (2.0 to 6.0),
        "mistralai/mistral-large-2512" to (0.5 to 1.5),
        "mistralai/mistral-large-4-0" to (0.7 to 2.1),
        "mistralai/mistral-medium-3" to (0.44 to 2.2),
        "mistralai/mistral-medium-3-5" to (1.5 to 7.5),
        "mistralai/mistral-medium-3.1" to (0.44 to 2.2),
        "mistralai/mistral-nemo" to (0.03 to 0.03),
        "mistralai/mistral-saba" to (0.2 to 0.6),
        "mistralai/mistral-small-24b-instruct-2501" to (0.05 to 0.08),
        "mistralai/mistral-small-2603" to (0.15 to 0.6),
        "mistralai/mistral-small-3.1-24b-instruct" to (0.35 to 0.56),
        "mistralai/mistral-small-3.2-24b-instruct" to (0.08 to 0.2),
        "mistralai/mixtral-8x22b-instruct" to (2.0 to 6.0),
        "mistralai/voxtral-small-24b-2507" to (0.1 to 0.3),
        "openai/gpt-3.5-turbo-0613" to (1.0 to 2.0),
        "openai/gpt-3.5-turbo-16k" to (3.0 to 4.0),
        "openai/gpt-4" to (30.0 to 60.0),
        "openai/gpt-4.1" to (2.0 to 8.0),
        "openai/gpt-4.1-mini" to (0.4 to 1.6),
        "openai/gpt-4.1-nano" to (0.1 to 0.4),
        "openai/gpt-4o" to (2.5 to 10.0),
        "openai/gpt-4o-2024-05-13" to (5.0 to 15.0),
        "openai/gpt-4o-2024-08-06" to (2.5 to 10.0),
        "openai/gpt-4o-2024-11-20" to (2.5 to 10.0),
        "openai/gpt-4o-mini" to (0.15 to 0.6),
        "openai/gpt-4o-mini-2024-07-18" to (0.15 to 0.6),
        "openai/gpt-5" to (1.25 to 10.0),
        "openai/gpt-5-image" to (10.0 to 10.0),
        "openai/gpt-5-image-mini" to (2.5 to 2.0),
        "openai/gpt-5-mini" to (0.25 to 2.0),
        "openai/gpt-5-nano" to (0.05 to 0.4),
        "openai/gpt-5-pro" to (15.0 to 120.0),
        "openai/gpt-5.1" to (1.25 to 10.0),
        "openai/gpt-5.1-codex" to (1.25 to 10.0),
        "openai/gpt-5.1-codex-max" to (1.25 to 10.0),
        "openai/gpt-5.1-codex-mini" to (0.25 to 2.0),
        "openai/gpt-5.2" to (1.75 to 14.0),
        "openai/gpt-5.2-chat" to (1.75 to 14.0),
        "openai/gpt-5.2-codex" to (1.75 to 14.0),
        "openai/gpt-5.2-pro" to (21.0 to 168.0),
        "openai/gpt-5.3-codex" to (1.75 to 14.0),
        "openai/gpt-5.4" to (2.5 to 15.0),
        "openai/gpt-5.4-image-2" to (8.0 to 15.0),
        "openai/gpt-5.4-mini" to (0.75 to 4.5),
        "openai/gpt-5.4-nano" to (0.2 to 1.25),
        "openai/gpt-5.4-pro" to (30.0 to 180.0),
        "openai/gpt-5.5" to (5.0 to 30.0),
        "openai/gpt-5.5-pro" to (30.0 to 180.0),
        "openai/gpt-5.6-luna" to (0.2 to 1.2),
        "openai/gpt-5.6-luna-pro" to (0.2 to 1.2),
        "openai/gpt-5.6-sol" to (4.0 to 20.0),
        "openai/gpt-5.6-sol-pro" to (4.0 to 20.0),
        "openai/gpt-5.6-terra" to (2.0 to 12.0),
        "openai/gpt-5.6-terra-pro" to (2.0 to 12.0),
        "openai/gpt-6-astra" to (10.0 to 50.0),
        "openai/gpt-6-astra-pro" to (10.0 to 50.0),
        "openai/gpt-6-luna" to (0.1 to 0.5),
        "openai/gpt-6-luna-pro" to (0.1 to 0.5),
        "openai/gpt-6-sol" to (2.0 to 10.0),
        "openai/gpt-6-sol-pro" to (2.0 to 10.0),
        "openai/gpt-6.1-sol" to (2.0 to 10.0),
        "openai/gpt-6.1-sol-pro" to (2.0 to 10.0),
        "openai/gpt-6.1-terra" to (1.0 to 5.0),
        "openai/gpt-6.1-terra-pro" to (1.0 to 5.0),
        "openai/gpt-6.2-astra" to (8.0 to 40.0),
        "openai/gpt-6.2-astra-pro" to (8.0 to 40.0),
        "openai/gpt-6.2-sol" to (2.0 to 10.0),
        "openai/gpt-6.2-sol-pro" to (2.0 to 10.0),
        "openai/gpt-audio" to (2.5 to 10.0),
        "openai/gpt-audio-mini" to (0.6 to 2.4),
        "openai/gpt-chat-latest" to (5.0 to 30.0),
        "openai/gpt-oss-120b" to (0.15 to 0.6),
        "openai/gpt-oss-20b" to (0.02 to 0.09),
        "openai/gpt-oss-safeguard-20b" to (0.08 to 0.3),
        "openai/o3" to (2.0 to 8.0),
        "openai/o3-pro" to (20.0 to 80.0),
    )
}
