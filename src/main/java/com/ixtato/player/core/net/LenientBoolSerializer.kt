/*
 * Decodes a boolean from its string form, ignoring letter case and surrounding whitespace, and
 * encodes it as a normal boolean.
 */
package com.ixtato.player.core.net

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object LenientBoolSerializer : KSerializer<Boolean> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.ixtato.player.core.net.LenientBool", PrimitiveKind.BOOLEAN)

    override fun serialize(encoder: Encoder, value: Boolean) = encoder.encodeBoolean(value)

    override fun deserialize(decoder: Decoder): Boolean {
        val raw = decoder.decodeString().trim()
        // Only the text true matches, so " TRUE " gives true, while "1", "yes" or an empty string
        // give false.
        return raw.equals("true", ignoreCase = true)
    }
}
