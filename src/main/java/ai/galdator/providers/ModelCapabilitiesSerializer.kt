/*
 * Stores a ModelCapabilities value as one Int taken from its rawValue, and on decoding rebuilds it
 * by passing the read Int straight to the constructor.
 */
package ai.galdator.providers

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object ModelCapabilitiesSerializer : KSerializer<ModelCapabilities> {
    /**
     * Declaring a primitive INT kind makes formats write a bare number, not a nested object.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("ModelCapabilities", PrimitiveKind.INT)

    override fun serialize(encoder: Encoder, value: ModelCapabilities) {
        encoder.encodeInt(value.rawValue)
    }

    override fun deserialize(decoder: Decoder): ModelCapabilities {
        return ModelCapabilities(decoder.decodeInt())
    }
}
