package ai.galdator.chat.imports

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * One conversation element, as the scanner saw it.
 */
sealed interface ScannedElement {
    /** The top-level keys present on the element, or none if it is not an object. */
    val keys: Set<String>

    /** Not JSON. */
    data object Broken : ScannedElement {
        override val keys: Set<String> = emptySet()
    }

    /** Decoded to a node, with large fields held aside in spills. */
    class Value(
        val json: JsonElement,
        val size: Int,
        val depth: Int,
        val spills: List<Spill> = emptyList(),
    ) : ScannedElement {
        /**
         * Computed on each read, and empty for arrays and primitives, so those look the same as
         * Broken here; TooBig and TooDeep keep their keys from the scan.
         */
        override val keys: Set<String> get() = (json as? JsonObject)?.keys ?: emptySet()
    }

    /** Too large to keep. */
    class TooBig(override val keys: Set<String>) : ScannedElement

    /** Nested too deeply to keep. */
    class TooDeep(override val keys: Set<String>) : ScannedElement
}
