/*
 * Decodes an int from its string form, accepting decimal text and falling back to 0; encoding
 * writes a normal int.
 */
package com.ixtato.player.core.net

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object LenientIntSerializer : KSerializer<Int> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.ixtato.player.core.net.LenientInt", PrimitiveKind.INT)

    override fun serialize(encoder: Encoder, value: Int) = encoder.encodeInt(value)

    override fun deserialize(decoder: Decoder): Int {
        val raw = decoder.decodeString().trim()
        // "3.9" fails integer parsing, parses as 3.9 and truncates to 3, while "-2.5" gives -2,
        // "1e12" saturates at Int.MAX_VALUE and non-numeric text gives 0.
        return raw.toIntOrNull() ?: raw.toDoubleOrNull()?.takeIf { it.isFinite() }?.toInt() ?: 0
    }
}
