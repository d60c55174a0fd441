/*
 * Models a grounding response decoded with kotlinx.serialization: generic results and optional map
 * entries sit under grounding, and optional sources are keyed by string. Nullable fields default
 * to null, so absent keys still decode.
 */
package ai.galdator.inference

import kotlinx.serialization.Serializable

@Serializable
data class BraveGroundingResponse(
    val grounding: Grounding,
    val sources: Map<String, Source>? = null
) {
    @Serializable
    data class Grounding(
        val generic: List<Generic>,
        val map: List<MapEntry>? = null
    ) {
        /**
         * Only url lacks a default, so a generic entry without url fails decoding.
         */
        @Serializable
        data class Generic(
            val url: String,
            val title: String? = null,
            val snippets: List<String>? = null
        )
        @Serializable
        data class MapEntry(
            val url: String? = null,
            val title: String? = null
        )
    }

    @Serializable
    data class Source(
        val title: String? = null,
        val hostname: String? = null,
        val age: List<String>? = null,
        val snippet: String? = null
    ) {
        // First element of age, or null when age is missing or that element is empty.
        val displayDate: String? get() = age?.firstOrNull()?.takeIf { it.isNotEmpty() }
    }
}
