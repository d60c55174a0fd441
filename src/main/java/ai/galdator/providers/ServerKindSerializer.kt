/*
 * Encodes a ServerKind as a plain string using its rawValue, so the persisted form does not depend
 * on the enum constant names.
 */
package ai.galdator.providers

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Serializes a [ServerKind] as its persisted string (never the enum name). */
object ServerKindSerializer : KSerializer<ServerKind> {
    override val descriptor = PrimitiveSerialDescriptor("ServerKind", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: ServerKind) = encoder.encodeString(value.rawValue)
    override fun deserialize(decoder: Decoder): ServerKind {
        val raw = decoder.decodeString()
        // Any string that matches no rawValue, such as "vllm" or "", decodes as OPENAI_COMPATIBLE
        // instead of throwing.
        return ServerKind.entries.firstOrNull { it.rawValue == raw } ?: ServerKind.OPENAI_COMPATIBLE
    }
}
