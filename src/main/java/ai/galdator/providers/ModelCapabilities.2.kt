package ai.galdator.providers

/**
 * Each of the eight known flags maps to its enum entry. Bits outside these flags are dropped, so a
 * round trip through fromCapabilitySet loses them.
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

/**
 * Null in gives null out. An empty set gives ModelCapabilities(0), not null.
 */
fun ModelCapabilities.Companion.fromCapabilitySet(capabilities: Set<ModelCapability>?): ModelCapabilities? {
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
