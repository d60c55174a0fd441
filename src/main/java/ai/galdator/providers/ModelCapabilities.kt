/*
 * Stores a model's capabilities as a bit set in one Int, with one bit per companion constant.
 * Flags combine by OR through plus and are tested with contains. fromOllama builds a value from
 * capability strings, and the two extension functions convert between this bit form and a set of
 * ModelCapability values.
 */
package ai.galdator.providers

import kotlinx.serialization.Serializable

/**
 * Model capability flags.
 */
@Serializable(with = ModelCapabilitiesSerializer::class)
data class ModelCapabilities(val rawValue: Int = 0) {

    operator fun plus(other: ModelCapabilities): ModelCapabilities =
        ModelCapabilities(rawValue or other.rawValue)

    /**
     * Every bit of flag must be set, so NONE is contained in any value. For TOOLS + VISION (3)
     * checked against rawValue 1, 1 and 3 is 1, which is not 3, so the result is false.
     */
    operator fun contains(flag: ModelCapabilities): Boolean =
        (rawValue and flag.rawValue) == flag.rawValue

    companion object {
        val NONE = ModelCapabilities(0)
        val TOOLS = ModelCapabilities(1 shl 0)
        val VISION = ModelCapabilities(1 shl 1)
        val UPLOADS = ModelCapabilities(1 shl 2)
        val AUDIO = ModelCapabilities(1 shl 3)
        val THINKING = ModelCapabilities(1 shl 4)
        val COMPLETION = ModelCapabilities(1 shl 5)
        val EMBEDDING = ModelCapabilities(1 shl 6)
        val INSERT = ModelCapabilities(1 shl 7)

        /** Map raw Ollama capability strings into our flags. */
        fun fromOllama(raw: List<String>): ModelCapabilities {
            // Names match without regard to case, and unknown strings add 0. Repeated names are
            // harmless because OR is idempotent. UPLOADS has no string here, so it is never set by
            // this path. For example, ["Tools", "vision", "foo"] gives 1 or 2 = 3.
            var v = 0
            for (s in raw) {
                v = v or when (s.lowercase()) {
                    "tools" -> TOOLS.rawValue
                    "vision" -> VISION.rawValue
                    "audio" -> AUDIO.rawValue
                    "thinking" -> THINKING.rawValue
                    "completion" -> COMPLETION.rawValue
                    "embedding" -> EMBEDDING.rawValue
                    "insert" -> INSERT.rawValue
                    else -> 0
                }
            }
            return ModelCapabilities(v)
        }
    }
}

/**
 * Checks the eight single-bit flags one by one, so bits above bit 7 are dropped. A rawValue of 0
 * gives an empty set.
 */
fun ModelCapabilities.toCapabilitySet(): Set<ModelCapability> {
    val s = mutableSetOf<ModelCapability>()
    if (contains(ModelCapabilities.TOOLS)) s.add(ModelCapability.TOOLS)
    if (contains(ModelCapabilities.VISION)) s.add(ModelCapability.VISION)
    if (contains(ModelCapabilities.UPLOADS)) s.add(ModelCapability.UPLOADS)
    if (contains(ModelCapabilities.AUDIO)) s.add(ModelCapability.AUDIO)
    if (contains(ModelCapabilities.THINKING)) s.add(ModelCapability.THINKING)
    if (contains(ModelCapabilities.COMPLETION)) s.add(ModelCapability.COMPLETION)
    if (contains(ModelCapabilities.EMBEDDING)) s.add(ModelCapability.EMBEDDING)
    if (contains(ModelCapabilities.INSERT)) s.add(ModelCapability.INSERT)
    return s
}

fun ModelCapabilities.Companion.fromCapabilitySet(capabilities: Set<ModelCapability>?): ModelCapabilities? {
    // A null set yields null rather than NONE, while an empty set yields rawValue 0. For bits 0 to
    // 7, this reverses toCapabilitySet.
    if (capabilities == null) return null
    var bits = 0
    if (capabilities.contains(ModelCapability.TOOLS)) bits = bits or TOOLS.rawValue
    if (capabilities.contains(ModelCapability.VISION)) bits = bits or VISION.rawValue
    if (capabilities.contains(ModelCapability.UPLOADS)) bits = bits or UPLOADS.rawValue
    if (capabilities.contains(ModelCapability.AUDIO)) bits = bits or AUDIO.rawValue
    if (capabilities.contains(ModelCapability.THINKING)) bits = bits or THINKING.rawValue
    if (capabilities.contains(ModelCapability.COMPLETION)) bits = bits or COMPLETION.rawValue
    if (capabilities.contains(ModelCapability.EMBEDDING)) bits = bits or EMBEDDING.rawValue
    if (capabilities.contains(ModelCapability.INSERT)) bits = bits or INSERT.rawValue
    return ModelCapabilities(bits)
}
