/*
 * Decodes a double from its string form and turns unparseable or non-finite text into 0.0;
 * encoding writes a normal double.
 */
package com.ixtato.player.core.net

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object LenientDoubleSerializer : KSerializer<Double> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.ixtato.player.core.net.LenientDouble", PrimitiveKind.DOUBLE)

    override fun serialize(encoder: Encoder, value: Double) = encoder.encodeDouble(value)

    override fun deserialize(decoder: Decoder): Double {
        val raw = decoder.decodeString().trim()
        // NaN and infinity count as bad input, so "1e400" overflows to infinity and becomes 0.0,
        // the same as "abc".
        return raw.toDoubleOrNull()?.takeIf { it.isFinite() } ?: 0.0
    }
}
