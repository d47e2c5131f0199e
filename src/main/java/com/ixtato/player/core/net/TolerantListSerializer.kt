/*
 * Turns an element serializer into a list serializer; only JSON decoding is tolerant, while
 * encoding and other formats reuse the plain list serializer.
 */
package com.ixtato.player.core.net

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder

/**
 * List<T> 的容错版:**逐元素**解码,坏元素(以及解出为 null 的元素)跳过,其余照常返回,
 * 避免"一条脏数据炸整张列表"。非 JSON 数组时抛出 SerializationException。
 */
class TolerantListSerializer<T>(
    private val element: KSerializer<T>,
) : KSerializer<List<T>> {

    private val list = ListSerializer(element)
    override val descriptor: SerialDescriptor get() = list.descriptor

    override fun serialize(encoder: Encoder, value: List<T>) = list.serialize(encoder, value)

    override fun deserialize(decoder: Decoder): List<T> {
        // Outside JSON the plain list serializer does the decoding, so one bad element fails the
        // whole list.
        val jd = decoder as? JsonDecoder ?: return list.deserialize(decoder)
        val el = jd.decodeJsonElement()
        val arr = el as? JsonArray ?: throw SerializationException("Expected a JSON array")
        val out = ArrayList<T>(arr.size)
        for (item in arr) {
            // Each item uses the decoder's own Json settings; any failure becomes null and the
            // item is dropped, so [1,"x",3] decoded as Int gives [1,3].
            runCatching { jd.json.decodeFromJsonElement(element, item) }
                .getOrNull()
                ?.let { out.add(it) }
        }
        return out
    }
}
