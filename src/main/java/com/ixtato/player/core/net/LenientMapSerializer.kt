/*
 * Decodes a map from JSON given either as an object or as an array of two-item [key, value]
 * arrays, and always encodes it as a standard map. Both input forms produce the same Map type.
 * Decoders that are not JSON use the standard map decoding.
 */
package com.ixtato.player.core.net

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder

/**
 * Reads a map from either a JSON object or a JSON array of [key, value] pairs.
 */
class LenientMapSerializer<K, V>(
    private val keySerializer: KSerializer<K>,
    private val valueSerializer: KSerializer<V>,
) : KSerializer<Map<K, V>> {
    /**
     * The standard map serializer handles encoding, the descriptor, the object form and decoders
     * that are not JSON.
     */
    private val map = MapSerializer(keySerializer, valueSerializer)

    override val descriptor: SerialDescriptor = map.descriptor

    override fun serialize(encoder: Encoder, value: Map<K, V>) = map.serialize(encoder, value)

    override fun deserialize(decoder: Decoder): Map<K, V> {
        val jsonDecoder = decoder as? JsonDecoder ?: return map.deserialize(decoder)
        val element = jsonDecoder.decodeJsonElement()
        return when (element) {
            is JsonArray -> {
                // Pairs are folded in array order, so a repeated key keeps the value from its last
                // pair: [["a",1],["a",2]] gives {a=2}.
                element.associate { pair ->
                    val entry = pair as? JsonArray
                    // An entry that is not an array, or that has other than two items, fails the
                    // whole map.
                    if (entry == null || entry.size != 2) {
                        throw SerializationException("Expected a [key, value] pair, got $pair")
                    }
                    // Keys go through the key serializer, so the array form can carry keys that
                    // are not strings, such as numbers.
                    val key = jsonDecoder.json.decodeFromJsonElement(keySerializer, entry[0])
                    val value = jsonDecoder.json.decodeFromJsonElement(valueSerializer, entry[1])
                    key to value
                }
            }
            else -> jsonDecoder.json.decodeFromJsonElement(map, element)
        }
    }
}
